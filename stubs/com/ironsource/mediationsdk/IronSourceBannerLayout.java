// Stand-in for the ironSource mediation SDK, which no registry here serves; only what IronsourceLoader calls.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {

    BannerListener listener;

    IronSourceBannerLayout(Activity activity) {
        super(activity);
        // A tap on the banner is a click on the ad.
        setOnClickListener(v -> {
            if (listener != null) listener.onBannerAdClicked();
        });
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }
}
