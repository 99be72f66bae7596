/*
 * Adapts the IronSource mediation SDK to BaseLoader, serving interstitial, rewarded-video and
 * banner ads by the position names in placeInfos. initChannel must run first with an Activity: it
 * registers this object as the interstitial and rewarded listener, initializes the SDK with the
 * app id of the channel typed "ironsource" and builds the banner layout. hasAdAtPosition answers
 * from the SDK's readiness flags and, when an ad is missing, queues a PlaceBean in pendingChecks
 * that the main-thread handler polls until the ad appears or its count runs out. showAdAtPosition
 * stores the requested position in a static field, so the SDK callbacks, which carry no position,
 * can report impressions, clicks, completions and closes against it.
 */
package com.dalnora.sdk.ironsource;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.dalnora.sdk.AdLog;
import com.dalnora.sdk.BaseLoader;
import com.dalnora.sdk.bean.ChannelInfo;
import com.dalnora.sdk.bean.PlaceInfo;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * One instance implements all three SDK listener interfaces, so the callbacks below read the
 * shared position fields rather than their arguments to know which position they belong to.
 */
public class IronsourceLoader extends BaseLoader implements InterstitialListener, RewardedVideoListener, BannerListener {

    /**
     * Message code that makes the handler sweep pendingChecks.
     */
    private static final int AD_AVAILABLE_SITE = 18;
    private static final int AD_CHECK_INTERSTITIAL = 19;

    /**
     * Static, so it is shared by every instance; it carries the banner loads and the container
     * changes, which touch views and must run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so the SDK callbacks can read the position set by the last show call. The
     * interstitial one is never cleared. The rewarded one is nulled once a close is reported, so
     * the other close paths skip it and a close is not logged twice.
     */
    private static volatile String requestInterstitialPosition;
    private static volatile String requestRewardedVideoPosition;

    private static CountDownLatch requestCount = new CountDownLatch(10);
    /**
     * Filled from placeInfos() in the constructor; each lookup scans it in order by position.
     */
    private volatile List<PlaceInfo> placeInfos = new ArrayList<>();
    /**
     * Keyed by position, so repeated hasAdAtPosition calls for one position share a single entry
     * and its remaining count.
     */
    private final ConcurrentHashMap<String, PlaceBean> pendingChecks = new ConcurrentHashMap<>();

    private volatile FrameLayout bannerContainer;
    /**
     * Stays null until initChannel finds an ironsource channel; the banner load paths do nothing
     * while it is null.
     */
    private volatile IronSourceBannerLayout bannerLayout;
    private volatile FrameLayout.LayoutParams bannerLayoutParams;

    // Works through the pending availability checks, retrying until each entry's count runs out.
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any other message code is ignored, and returning true marks every message as
            // handled.
            if (msg.what == AD_AVAILABLE_SITE) {
                if (!pendingChecks.isEmpty()) {
                    // A ConcurrentHashMap iterator tolerates the removals below without throwing
                    // ConcurrentModificationException.
                    for (String key : pendingChecks.keySet()) {
                        PlaceBean placeBean = pendingChecks.get(key);
                        if (placeBean == null) continue;
                        // With one message in flight, an interstitial entry starting at 5 is
                        // checked at 3 s and then every 500 ms. It reaches 0 and is logged as an
                        // error at the 5.5 s check; a rewarded entry starting at 6 is logged at 6
                        // s.
                        if (placeBean.getCount() == 0) {
                            logAdError(placeBean.getPosition());
                            pendingChecks.remove(key);
                            continue;
                        }
                        // An entry whose ad the SDK now has is reported available and dropped.
                        // Otherwise it loses one from its count and is checked again 500 ms later.
                        // Each such entry queues its own message, and every message walks the whole map.
                        if (("interstitial".equals(placeBean.getType()) && IronSource.isInterstitialReady())
                                || ("rewardedVideo".equals(placeBean.getType()) && IronSource.isRewardedVideoAvailable())) {
                            logOnAdAvailable(key);
                            pendingChecks.remove(key);
                        } else {
                            placeBean.setCount(placeBean.getCount() - 1);
                            AdLog.e("没有广告！");
                            pendingChecks.put(key, placeBean);
                            handler.sendEmptyMessageDelayed(AD_AVAILABLE_SITE, 500);
                        }
                    }
                }
            }
            return true;
        }
    });

    public IronsourceLoader(Context context) {
        super(context, "ironsource");
        // Copies the base class's place list once; later changes to that source are not seen here.
        placeInfos.addAll(placeInfos());
    }

    @Override
    public boolean hasAdAtPosition(Context context, final String position) {
        // A null or empty position returns false without querying the SDK.
        if (TextUtils.isEmpty(position)) return false;
        for (int i = 0; i < placeInfos.size(); i++) {
            if (position.equals(placeInfos.get(i).getPosition())) {
                switch (placeInfos.get(i).getAdType()) {
                    case "rewardedVideo":
                        // Unlike the interstitial branch, no load is requested here; the entry
                        // only polls the availability flag.
                        if (!IronSource.isRewardedVideoAvailable()) {
                            // An existing entry is kept with its remaining count, but a new sweep
                            // message is still sent below, so each call adds another sweep.
                            if (!pendingChecks.containsKey(position)) {
                                PlaceBean placeBean = new PlaceBean();
                                placeBean.setCount(6);
                                placeBean.setPosition(position);
                                placeBean.setType(placeInfos.get(i).getAdType());
                                pendingChecks.put(position, placeBean);
                            }
                            // The first sweep runs 3 s after the call.
                            handler.sendEmptyMessageDelayed(AD_AVAILABLE_SITE, 3000);
                            return false;
                        }
                        return true;

                    case "interstitial":
                        if (!IronSource.isInterstitialReady()) {
                            if (!pendingChecks.containsKey(position)) {
                                PlaceBean placeBean = new PlaceBean();
                                placeBean.setCount(5);
                                placeBean.setPosition(position);
                                placeBean.setType(placeInfos.get(i).getAdType());
                                pendingChecks.put(position, placeBean);
                            }
                            // A load is requested so the sweep has something to find.
                            IronSource.loadInterstitial();
                            handler.sendEmptyMessageDelayed(AD_AVAILABLE_SITE, 3000);
                            return false;
                        }
                        return true;

                    case "banner":
                        // Always answers false; banner success is reported only through the banner
                        // callbacks, and each call starts a new load.
                        if (bannerLayout != null) loadBanner();
                        return false;
                }
            }
        }
        return false;
    }

    @Override
    public void showAdAtPosition(Context context, final String position) {
        // Runs on the main thread through the handler, so the position checks and SDK show calls
        // happen there whichever thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(position)) return;
                for (int i = 0; i < placeInfos.size(); i++) {
                    if (position.equals(placeInfos.get(i).getPosition())) {
                        switch (placeInfos.get(i).getAdType()) {
                            case "interstitial":
                                if (IronSource.isInterstitialReady()) {
                                    // Set before showing, so the opened, clicked and closed
                                    // callbacks attribute to this position.
                                    requestInterstitialPosition = position;
                                    IronSource.showInterstitial(requestInterstitialPosition);
                                } else {
                                    // When no interstitial is ready, nothing is shown on this
                                    // call; only a load is requested.
                                    IronSource.loadInterstitial();
                                }
                                break;

                            case "rewardedVideo":
                                if (IronSource.isRewardedVideoAvailable()) {
                                    AdLog.e("展示广告：" + position);
                                    requestRewardedVideoPosition = position;
                                    IronSource.showRewardedVideo(requestRewardedVideoPosition);
                                } else {
                                    AdLog.e("广告不可用：" + requestRewardedVideoPosition);
                                }
                                break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void displayBanner() {
        // Same banner load as the banner case of hasAdAtPosition.
        if (bannerLayout != null) loadBanner();
    }

    @Override
    public void initChannel(Context mContext) {
        // A non-Activity context or a missing config returns silently, which leaves bannerLayout
        // null, so later banner calls do nothing.
        if (!(mContext instanceof Activity) || globalConfig == null || globalConfig.getChannel() == null)
            return;
        List<ChannelInfo> channelInfos = globalConfig.getChannel();
        // Only the first channel typed "ironsource" is used, because of the break below.
        for (int i = 0; i < channelInfos.size(); i++) {
            if ("ironsource".equals(channelInfos.get(i).getChannelType())) {
                AdLog.e("call initChannel！");
                Activity activity = (Activity) mContext;
                IronSource.shouldTrackNetworkState(activity, false);
                IronSource.setRewardedVideoListener(this);
                IronSource.setInterstitialListener(this);
                IronSource.init(activity, channelInfos.get(i).getAppId(), IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);
                bannerLayout = IronSource.createBanner(activity, ISBannerSize.SMART);
                bannerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // FrameLayout margins are in pixels, so this is 10 px above the banner.
                bannerLayoutParams.topMargin = 10;
                // The banner listener is attached to the layout itself, unlike the SDK-wide
                // listeners set above.
                bannerLayout.setBannerListener(this);
                break;
            }
        }
    }

    @Override
    public void onInterstitialAdReady() {
        AdLog.e(" --->> onInterstitialAdReady: " + requestInterstitialPosition);
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {
        AdLog.e(" --->> onInterstitialAdLoadFailed：" + requestInterstitialPosition + " // error msg: " + error.getErrorMessage() + " // error code:" + error.getErrorCode());
        // Each failure posts another load through loadNextInterstitial.
        loadNextInterstitial("插屏加载失败，加载下一条插屏，3秒检查是否加载到！");
    }

    @Override
    public void onInterstitialAdOpened() {
        AdLog.e(" --->> onInterstitialAdOpened: " + requestInterstitialPosition);
        // The impression is counted on open, not on onInterstitialAdShowSucceeded.
        logOnAdImpressed(requestInterstitialPosition);
    }

    @Override
    public void onInterstitialAdClosed() {
        AdLog.e(" --->> onInterstitialAdClosed: " + requestInterstitialPosition);
        // For interstitials a close counts as a completed play: completion, then close, then a
        // load for the next show.
        logOnAdPlayCompleted(requestInterstitialPosition);
        logAdClosed(requestInterstitialPosition);
        loadNextInterstitial("关闭插屏，加载下一条插屏，3秒检查是否加载到！");
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        AdLog.e(" --->> onInterstitialAdShowSucceeded: " + requestInterstitialPosition);
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {
        AdLog.e(" --->> onInterstitialAdShowFailed: " + requestInterstitialPosition + " // error msg: " + error.getErrorMessage() + " // error code: " + error.getErrorCode());
        // If another interstitial is ready, it is shown again for the same position; otherwise the
        // failure is reported as both closed and show-failed.
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial(requestInterstitialPosition);
        } else {
            logAdClosed(requestInterstitialPosition);
            logOnAdShowFailed(requestInterstitialPosition);
            loadNextInterstitial("插屏展示失败，加载下一条插屏，3秒检查是否加载到");
        }
    }

    @Override
    public void onInterstitialAdClicked() {
        AdLog.e(" --->> onInterstitialAdClicked: " + requestInterstitialPosition);
        logOnAdClicked(requestInterstitialPosition);
    }

    /**
     * Posts to the handler so the load runs on the main thread whatever thread delivered the SDK
     * callback. It also resets requestCount and schedules an AD_CHECK_INTERSTITIAL message 3 s
     * later.
     */
    private void loadNextInterstitial(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestCount = new CountDownLatch(30);
                IronSource.loadInterstitial();
                AdLog.e(msg);
                handler.sendEmptyMessageDelayed(AD_CHECK_INTERSTITIAL, 3000);
            }
        });
    }

    @Override
    public void onRewardedVideoAdOpened() {
        AdLog.e(" --->> onRewardedVideoAdOpened: " + requestRewardedVideoPosition);
        // An ad opened with no recorded position logs nothing.
        if (!TextUtils.isEmpty(requestRewardedVideoPosition))
            logOnAdImpressed(requestRewardedVideoPosition);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        AdLog.e(" --->> onRewardedVideoAdClosed: " + requestRewardedVideoPosition);
        // Clearing the position here makes backGameSendMessage and onRewardedVideoAdShowFailed
        // find it empty afterwards.
        if (!TextUtils.isEmpty(requestRewardedVideoPosition)) {
            logAdClosed(requestRewardedVideoPosition);
            requestRewardedVideoPosition = null;
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        AdLog.e(" --->> onRewardedVideoAvailabilityChanged: " + available);
    }

    @Override
    public void onRewardedVideoAdStarted() {
        AdLog.e(" --->> onRewardedVideoAdStarted: " + requestRewardedVideoPosition);
    }

    @Override
    public void onRewardedVideoAdEnded() {
        AdLog.e(" --->> onRewardedVideoAdEnded: " + requestRewardedVideoPosition);
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        AdLog.e(" --->> onRewardedVideoAdRewarded: " + requestRewardedVideoPosition);
        // The reward is reported as a completed play; with no recorded position, only the
        // placement name is logged.
        if (!TextUtils.isEmpty(requestRewardedVideoPosition))
            logOnAdPlayCompleted(requestRewardedVideoPosition);
        else
            AdLog.e("requestRewardedVideoPosition is null: " + placement.getPlacementName());
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        AdLog.e(" --->> onRewardedVideoAdShowFailed: " + requestRewardedVideoPosition + " // error msg: " + error.getErrorMessage() + " // error code:" + error.getErrorCode());
        // The failure becomes a close only while the SDK still has a video; otherwise nothing is
        // reported and the position stays set.
        if (IronSource.isRewardedVideoAvailable()) {
            AdLog.e("有视频资源但播放失败，关闭视频！");
            logAdClosed(requestRewardedVideoPosition);
            requestRewardedVideoPosition = null;
        }
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        AdLog.e(" --->> onRewardedVideoAdClicked: " + requestRewardedVideoPosition);
        logOnAdClicked(requestRewardedVideoPosition);
    }

    /**
     * Public fallback close for a rewarded video: it logs a close only if none has been logged
     * since the last show, then clears the position.
     */
    public void backGameSendMessage() {
        if (!TextUtils.isEmpty(requestRewardedVideoPosition)) {
            AdLog.e("backGameSendMessage 回到游戏，发送关闭广告消息！");
            logAdClosed(requestRewardedVideoPosition);
            requestRewardedVideoPosition = null;
        } else {
            AdLog.e("广告关闭已处理！");
        }
    }

    /**
     * Returns the ad type of the first place whose position matches, or null when none matches;
     * position must not be null.
     */
    private String adType(String position) {
        for (int i = 0; i < placeInfos.size(); i++) {
            if (position.equals(placeInfos.get(i).getPosition())) {
                return placeInfos.get(i).getAdType();
            }
        }
        return null;
    }

    @Override
    public void setBannerContainer(FrameLayout container) {
        super.setBannerContainer(bannerContainer);
        // onBannerAdLoaded adds the loaded banner to this container.
        bannerContainer = container;
    }

    /**
     * "Game_Screen" is the placement name sent with every banner load.
     */
    private void loadBanner() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdLog.e("加载banner！");
                // Checked again inside run, because the field can change between posting and
                // running.
                if (bannerLayout != null) {
                    IronSource.loadBanner(bannerLayout, "Game_Screen");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the queued availability checks and posted loads so they stop running.
        handler.removeCallbacksAndMessages(null);
        // The handler is cleared first, so no queued sweep runs after the banner is destroyed.
        if (bannerLayout != null) {
            IronSource.destroyBanner(bannerLayout);
        }
    }

    @Override
    public void onBannerAdLoaded() {
        AdLog.e(" --->> onBannerAdLoaded ");
        // Views are changed only inside the main-looper post. Removing the container's children
        // first means the layout is added as its only child; adding a view that still has a parent
        // would throw IllegalStateException.
        logEvent(bannerLayout.getContext(), "Success", "Banner");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerContainer != null) {
                    if (bannerContainer.getChildCount() > 0) {
                        bannerContainer.removeAllViews();
                    }
                    bannerContainer.addView(bannerLayout, 0, bannerLayoutParams);
                }
            }
        });
        // Logged under the fixed position "Banner" right after posting, before the view is added,
        // and even when no container is set.
        logOnAdImpressed("Banner");
    }

    @Override
    public void onBannerAdLoadFailed(IronSourceError error) {
        logEvent(bannerLayout.getContext(), "Error", "Banner");
        // The error message and code are joined with "|", so message X and code 7 give "X|7".
        logEvent(bannerLayout.getContext(), error.getErrorMessage() + "|" + error.getErrorCode(), "Error");
        AdLog.e("onBannerAdLoadFailed: message:" + error.getErrorMessage() + "  // code:" + error.getErrorCode());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerContainer != null && bannerContainer.getChildCount() > 0) {
                    bannerContainer.removeAllViews();
                }
                // Another load starts right after each failure, with no delay between attempts.
                loadBanner();
            }
        });
    }

    @Override
    public void onBannerAdClicked() {
        AdLog.e(" --->> onBannerAdClicked ");
        // Clicks are logged under the fixed position "Banner".
        logEvent(bannerLayout.getContext(), "Click", "Banner");
        logOnAdClicked("Banner");
    }

    @Override
    public void onBannerAdScreenPresented() {
        AdLog.e(" --->> onBannerAdScreenPresented ");
    }

    @Override
    public void onBannerAdScreenDismissed() {
        AdLog.e(" --->> onBannerAdScreenDismissed ");
    }

    @Override
    public void onBannerAdLeftApplication() {
        AdLog.e(" --->> onBannerAdLeftApplication ");
    }

    /**
     * Mutable record for one pending check: count is the number of sweeps left before giving up,
     * and type picks which SDK readiness flag is polled.
     */
    private class PlaceBean {

        private String position;
        private String type;
        private int count;

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

    }
}
