/*
 * Base for ad channels. The JSON configuration and one AdListener sit in static fields, so every
 * loader sees the same ones. Subclasses report through the protected log methods, which do nothing
 * while no listener is set. setGlobalConfig should run before placeInfos is used, since each call
 * filters the configuration as it stands at that moment.
 */
package com.dalnora.sdk;

import android.content.Context;
import android.widget.FrameLayout;

import com.dalnora.sdk.bean.GlobalConfig;
import com.dalnora.sdk.bean.PlaceInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad channel. The app's configuration and listener are shared by every channel.
 */
public abstract class BaseLoader {

    /**
     * Replaced whole by each setGlobalConfig call; null until the first one.
     */
    protected static GlobalConfig globalConfig;
    private static AdListener adListener;

    /**
     * Matched exactly, case included, against each PlaceInfo's channelType to pick this loader's
     * placements.
     */
    private final String channelType;

    public BaseLoader(Context context, String channelType) {
        this.channelType = channelType;
    }

    public static void setGlobalConfig(String json) {
        // Gson leaves absent keys null, so a configuration without "place" gives a null list,
        // which placeInfos treats as empty; malformed JSON throws, and the previous configuration
        // stays.
        globalConfig = new Gson().fromJson(json, GlobalConfig.class);
    }

    public static void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The configured placements of this loader's channel, or an empty list when no configuration is set.
     */
    protected List<PlaceInfo> placeInfos() {
        List<PlaceInfo> list = new ArrayList<>();
        if (globalConfig == null || globalConfig.getPlace() == null) return list;
        for (PlaceInfo placeInfo : globalConfig.getPlace()) {
            // With the test configuration, an "ironsource" loader gets all three places and a
            // loader of "other" gets none.
            if (channelType.equals(placeInfo.getChannelType())) list.add(placeInfo);
        }
        return list;
    }

    public abstract boolean hasAdAtPosition(Context context, String position);

    public abstract void showAdAtPosition(Context context, String position);

    public abstract void displayBanner();

    public abstract void initChannel(Context context);

    public void setBannerContainer(FrameLayout container) {
    }

    public void onDestroy() {
    }

    protected void logOnAdAvailable(String position) {
        if (adListener != null) adListener.onAdAvailable(position);
    }

    protected void logAdError(String position) {
        if (adListener != null) adListener.onAdError(position);
    }

    protected void logOnAdImpressed(String position) {
        if (adListener != null) adListener.onAdImpressed(position);
    }

    protected void logOnAdPlayCompleted(String position) {
        if (adListener != null) adListener.onAdPlayCompleted(position);
    }

    protected void logAdClosed(String position) {
        if (adListener != null) adListener.onAdClosed(position);
    }

    protected void logOnAdShowFailed(String position) {
        if (adListener != null) adListener.onAdShowFailed(position);
    }

    protected void logOnAdClicked(String position) {
        if (adListener != null) adListener.onAdClicked(position);
    }

    protected void logEvent(Context context, String action, String category) {
        if (adListener != null) adListener.onEvent(action, category);
    }
}
