/*
 * Runs one IronsourceLoader through a full session: configure, listen, start, banner,
 * interstitial, rewarded video, teardown. Time moves only when idle advances the main looper's
 * clock. IronSource's delayed answers (1000 ms to load, 5000 ms on screen) therefore arrive inside
 * idle calls, and each wait is sized to cover them.
 */
package com.dalnora.sdk.ironsource;

import android.app.Activity;
import android.widget.FrameLayout;

import com.dalnora.sdk.AdListener;
import com.dalnora.sdk.BaseLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's part, run under Robolectric: mvn -B -q test -Dtest=IronsourceExample. It prints Android's log
 * and every report that reaches the app's AdListener; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class IronsourceExample {

    @Test
    public void run() {
        // Sends android.util.Log output, AdLog's errors included, to standard output.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout bannerContainer = new FrameLayout(activity);
        activity.setContentView(bannerContainer);

        // One ironsource channel with a non-empty appId, since loads fail without one, and one
        // position per ad type.
        BaseLoader.setGlobalConfig("{\"channel\":[{\"channelType\":\"ironsource\",\"appId\":\"demo-app-key\"}],\"place\":["
                + "{\"position\":\"level_end\",\"adType\":\"interstitial\",\"channelType\":\"ironsource\"},"
                + "{\"position\":\"extra_life\",\"adType\":\"rewardedVideo\",\"channelType\":\"ironsource\"},"
                + "{\"position\":\"bottom\",\"adType\":\"banner\",\"channelType\":\"ironsource\"}]}");
        BaseLoader.setAdListener(new AdListener() {
            public void onAdAvailable(String position) { System.out.println("app: available " + position); }
            public void onAdError(String position) { System.out.println("app: error " + position); }
            public void onAdImpressed(String position) { System.out.println("app: impressed " + position); }
            public void onAdPlayCompleted(String position) { System.out.println("app: play completed " + position); }
            public void onAdClosed(String position) { System.out.println("app: closed " + position); }
            public void onAdShowFailed(String position) { System.out.println("app: show failed " + position); }
            public void onAdClicked(String position) { System.out.println("app: clicked " + position); }
            public void onEvent(String action, String category) { System.out.println("app: event " + action + " / " + category); }
        });

        IronsourceLoader loader = new IronsourceLoader(activity);
        loader.initChannel(activity);
        loader.setBannerContainer(bannerContainer);
        loader.displayBanner();
        // Two seconds pass the 1000 ms banner load, so the container should hold the banner by the
        // next line.
        idle(2);
        System.out.println("app: banner shown " + (bannerContainer.getChildCount() == 1));

        // This may print false; the 4 s wait gives a load time to finish before the show.
        System.out.println("app: interstitial ready now " + loader.hasAdAtPosition(activity, "level_end"));
        idle(4);
        loader.showAdAtPosition(activity, "level_end");
        // Six seconds cover the 5000 ms the interstitial stays up, so its close prints before the
        // next step.
        idle(6);

        System.out.println("app: rewarded video ready now " + loader.hasAdAtPosition(activity, "extra_life"));
        loader.showAdAtPosition(activity, "extra_life");
        idle(1);
        // Reports the close while the video still plays; the later close from IronSource adds no
        // second report.
        loader.backGameSendMessage();
        idle(6);

        // Should take the banner out of the container, so the last line prints false.
        loader.onDestroy();
        System.out.println("app: banner shown " + (bannerContainer.getChildCount() == 1));
    }

    private static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }
}
