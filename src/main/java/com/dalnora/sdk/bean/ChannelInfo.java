/*
 * One channel entry of the JSON configuration, filled by Gson: its type and appId.
 */
package com.dalnora.sdk.bean;

public class ChannelInfo {

    private String channelType;
    private String appId;

    public String getChannelType() {
        return channelType;
    }

    public String getAppId() {
        return appId;
    }
}
