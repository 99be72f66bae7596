// Stand-in for the ironSource mediation SDK, which no registry here serves; only what IronsourceLoader calls.
// No ad network is reached: each load is answered after a short delay, as a network would answer,
// and succeeds once init has been given an app key.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;

public class IronSource {

    public enum AD_UNIT {INTERSTITIAL, REWARDED_VIDEO, BANNER}

    private static final int ERROR_NOT_STARTED = 1;
    private static final int ERROR_NO_AD = 2;
    // How long the network takes to answer a load, and how long a shown ad stays on screen.
    private static final long LOAD_MS = 1000;
    private static final long SHOW_MS = 5000;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static String appKey;
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static boolean interstitialReady;
    private static boolean rewardedVideoAvailable;

    /**
     * Does nothing in this stub; the ironSource SDK uses it to follow network changes and update
     * ad availability.
     */
    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    /**
     * Starts the SDK anew with the app key, no ad ready; a rewarded video loads at once when that unit is asked for.
     */
    public static void init(Activity activity, String key, AD_UNIT... adUnits) {
        appKey = key;
        interstitialReady = false;
        rewardedVideoAvailable = false;
        if (Arrays.asList(adUnits).contains(AD_UNIT.REWARDED_VIDEO)) loadRewardedVideo();
    }

    private static boolean started() {
        return !TextUtils.isEmpty(appKey);
    }

    private static IronSourceError notStarted() {
        return new IronSourceError(ERROR_NOT_STARTED, "init was not given an app key");
    }

    public static void loadInterstitial() {
        handler.postDelayed(() -> {
            interstitialReady = started();
            if (interstitialListener == null) return;
            if (interstitialReady) interstitialListener.onInterstitialAdReady();
            else interstitialListener.onInterstitialAdLoadFailed(notStarted());
        }, LOAD_MS);
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial(String placementName) {
        if (!interstitialReady) {
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError(ERROR_NO_AD, "no interstitial is ready"));
            return;
        }
        interstitialReady = false;
        InterstitialListener listener = interstitialListener;
        listener.onInterstitialAdOpened();
        listener.onInterstitialAdShowSucceeded();
        handler.postDelayed(listener::onInterstitialAdClosed, SHOW_MS);
    }

    private static void loadRewardedVideo() {
        if (!started()) return;
        handler.postDelayed(() -> {
            rewardedVideoAvailable = true;
            if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
        }, LOAD_MS);
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo(String placementName) {
        if (!rewardedVideoAvailable) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(ERROR_NO_AD, "no rewarded video is available"));
            return;
        }
        rewardedVideoAvailable = false;
        RewardedVideoListener listener = rewardedVideoListener;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdStarted();
        handler.postDelayed(() -> {
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(new Placement(placementName));
            listener.onRewardedVideoAdClosed();
            loadRewardedVideo();
        }, SHOW_MS);
    }

    /**
     * Ignores the size here, unlike the SDK, which lays the banner out by it.
     */
    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout layout, String placementName) {
        handler.postDelayed(() -> {
            if (layout.listener == null) return;
            if (started()) layout.listener.onBannerAdLoaded();
            else layout.listener.onBannerAdLoadFailed(notStarted());
        }, LOAD_MS);
    }

    /**
     * Takes the banner off the screen; it reports nothing more.
     */
    public static void destroyBanner(IronSourceBannerLayout layout) {
        layout.listener = null;
        if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
    }
}
