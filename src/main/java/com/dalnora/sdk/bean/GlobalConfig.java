/*
 * Root of the JSON configuration that Gson fills; either list is null when its key is absent.
 */
package com.dalnora.sdk.bean;

import java.util.List;

public class GlobalConfig {

    private List<ChannelInfo> channel;
    private List<PlaceInfo> place;

    public List<ChannelInfo> getChannel() {
        return channel;
    }

    public List<PlaceInfo> getPlace() {
        return place;
    }
}
