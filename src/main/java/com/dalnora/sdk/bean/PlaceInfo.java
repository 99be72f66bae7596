/*
 * One placement from the configuration: the position apps name in calls and reports, its ad type,
 * and the channel whose loader serves it.
 */
package com.dalnora.sdk.bean;

public class PlaceInfo {

    private String position;
    // One of "interstitial", "rewardedVideo" or "banner".
    private String adType;
    private String channelType;

    public String getPosition() {
        return position;
    }

    public String getAdType() {
        return adType;
    }

    public String getChannelType() {
        return channelType;
    }
}
