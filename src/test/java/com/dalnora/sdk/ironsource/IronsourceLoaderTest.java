/*
 * Pins down the reports IronsourceLoader gives, run against the IronSource class, whose state is
 * static. setUp resets that state with a null key and installs a listener that records each report
 * as a string. start sets the configuration and then inits a loader. Each test advances the main
 * looper's clock with idle so delayed answers can arrive. Assertions compare the whole ordered
 * report list, so an extra, missing or reordered report fails a test.
 */
package com.dalnora.sdk.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.dalnora.sdk.AdListener;
import com.dalnora.sdk.BaseLoader;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IronsourceLoaderTest {

    /**
     * Positions of the interstitial and rewardedVideo places in CONFIG; they must match it.
     */
    static final String INTERSTITIAL = "level_end";
    static final String REWARDED = "extra_life";
    /**
     * The %s takes the appId; an empty one makes IronSource refuse every load, which the failure
     * tests rely on.
     */
    static final String CONFIG = "{\"channel\":[{\"channelType\":\"ironsource\",\"appId\":\"%s\"}],\"place\":["
            + "{\"position\":\"level_end\",\"adType\":\"interstitial\",\"channelType\":\"ironsource\"},"
            + "{\"position\":\"extra_life\",\"adType\":\"rewardedVideo\",\"channelType\":\"ironsource\"},"
            + "{\"position\":\"bottom\",\"adType\":\"banner\",\"channelType\":\"ironsource\"}]}";

    /**
     * Fresh for each test, since JUnit makes a new instance per test; the static listener set in
     * setUp writes here.
     */
    private final List<String> reports = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK's state is static: start each test with it stopped and nothing ready.
        IronSource.init(activity, null);
        // Replaces the previous test's listener, which would otherwise still receive every report.
        BaseLoader.setAdListener(new AdListener() {
            public void onAdAvailable(String position) { reports.add("available:" + position); }
            public void onAdError(String position) { reports.add("error:" + position); }
            public void onAdImpressed(String position) { reports.add("impressed:" + position); }
            public void onAdPlayCompleted(String position) { reports.add("completed:" + position); }
            public void onAdClosed(String position) { reports.add("closed:" + position); }
            public void onAdShowFailed(String position) { reports.add("showFailed:" + position); }
            public void onAdClicked(String position) { reports.add("clicked:" + position); }
            public void onEvent(String action, String category) { reports.add("event:" + action + "/" + category); }
        });
    }

    /**
     * Order matters: the configuration must be set before initChannel, which reads it.
     */
    private IronsourceLoader start(String appId) {
        BaseLoader.setGlobalConfig(String.format(CONFIG, appId));
        IronsourceLoader loader = new IronsourceLoader(activity);
        loader.initChannel(activity);
        return loader;
    }

    /**
     * Runs every main-looper task due within millis and moves the clock; idle(0) runs only tasks
     * already due.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private void assertReports(String... expected) {
        assertEquals(Arrays.asList(expected), reports);
    }

    @Test
    public void initChannelStartsTheSdkOnlyWithAnActivityAndAnIronsourceChannel() {
        BaseLoader.setGlobalConfig(String.format(CONFIG, "app-key"));
        IronsourceLoader loader = new IronsourceLoader(activity);
        // An application Context is not an Activity, so the SDK must not start and no rewarded
        // video becomes ready.
        loader.initChannel(activity.getApplicationContext());
        idle(2000);
        assertFalse(loader.hasAdAtPosition(activity, REWARDED));

        // Renames only the channel entry's type, since only it has "appId" after the type, so the
        // places stay ironsource and the channel check alone blocks the start.
        BaseLoader.setGlobalConfig(String.format(CONFIG, "app-key").replace("\"ironsource\",\"appId\"", "\"other\",\"appId\""));
        loader.initChannel(activity);
        idle(2000);
        assertFalse(loader.hasAdAtPosition(activity, REWARDED));

        // With an Activity and the ironsource channel, the rewarded video loads within the 2000 ms
        // wait, as IronSource answers after 1000 ms.
        loader = start("app-key");
        idle(2000);
        assertTrue(loader.hasAdAtPosition(activity, REWARDED));
    }

    @Test
    public void adThatLoadsWithinThreeSecondsIsReportedAvailableOnce() {
        IronsourceLoader loader = start("app-key");
        assertFalse(loader.hasAdAtPosition(activity, INTERSTITIAL));
        // Ten seconds is far past the 1000 ms load, so a repeated availability report would show
        // up here.
        idle(10000);
        assertReports("available:" + INTERSTITIAL);
        assertTrue(loader.hasAdAtPosition(activity, INTERSTITIAL));
    }

    @Test
    public void adThatNeverLoadsIsReportedAsErrorOnceTheRetriesRunOut() {
        // Without a key, IronSource never answers a rewarded load at all, so the error expected
        // here comes from the loader's own retries.
        IronsourceLoader loader = start("");
        assertFalse(loader.hasAdAtPosition(activity, REWARDED));
        // At 5900 ms the retries have not yet run out; the next 5000 ms bring the total to 10900
        // ms, by which one error has come.
        idle(5900);
        assertReports();
        idle(5000);
        assertReports("error:" + REWARDED);
    }

    @Test
    public void emptyOrUnknownPositionHasNoAd() {
        IronsourceLoader loader = start("app-key");
        idle(2000);
        // Neither an empty string nor a position absent from CONFIG matches a place, so both
        // answer false even after loads finish.
        assertFalse(loader.hasAdAtPosition(activity, ""));
        assertFalse(loader.hasAdAtPosition(activity, "nowhere"));
    }

    @Test
    public void interstitialShowReportsItsPositionAndLoadsTheNext() {
        IronsourceLoader loader = start("app-key");
        // The result is ignored; the call and the 3000 ms wait leave the interstitial ready, and
        // the availability report is then cleared.
        loader.hasAdAtPosition(activity, INTERSTITIAL);
        idle(3000);
        reports.clear();
        loader.showAdAtPosition(activity, INTERSTITIAL);
        // IronSource reports open and show success at once, without delay; the test expects them
        // to give a single impressed report.
        idle(0);
        assertReports("impressed:" + INTERSTITIAL);
        // The close comes 5000 ms after the show, within this wait, and is expected as completed
        // followed by closed.
        idle(5000);
        assertReports("impressed:" + INTERSTITIAL, "completed:" + INTERSTITIAL, "closed:" + INTERSTITIAL);
        // One more second lets the next 1000 ms load finish, so an interstitial is ready again.
        idle(1000);
        assertTrue(loader.hasAdAtPosition(activity, INTERSTITIAL));

        // The SDK fails a show while no other interstitial is ready: the caller hears close and failure.
        loader.showAdAtPosition(activity, INTERSTITIAL);
        idle(0);
        reports.clear();
        // This show succeeded, so the failure is delivered by calling the loader's own
        // InterstitialListener method directly; a failed show is expected as closed, then
        // showFailed.
        loader.onInterstitialAdShowFailed(new IronSourceError(2, "show failed"));
        assertReports("closed:" + INTERSTITIAL, "showFailed:" + INTERSTITIAL);
    }

    @Test
    public void rewardedVideoShowReportsItsPositionOnce() {
        IronsourceLoader loader = start("app-key");
        // 1000 ms matches IronSource's rewarded load delay, enough for the video to be ready for
        // the show.
        idle(1000);
        loader.showAdAtPosition(activity, REWARDED);
        idle(0);
        assertReports("impressed:" + REWARDED);
        // Ten seconds cover the 5000 ms on screen and the reload IronSource starts after the
        // close; completed and closed must each appear once.
        idle(10000);
        assertReports("impressed:" + REWARDED, "completed:" + REWARDED, "closed:" + REWARDED);
    }

    @Test
    public void backGameSendMessageReportsTheCloseBeforeTheSdk() {
        IronsourceLoader loader = start("app-key");
        idle(1000);
        loader.showAdAtPosition(activity, REWARDED);
        idle(0);
        // Called while the video is on screen: closed is reported at once, and the close
        // IronSource sends 5000 ms later must add nothing.
        loader.backGameSendMessage();
        assertReports("impressed:" + REWARDED, "closed:" + REWARDED);
        idle(10000);
        assertReports("impressed:" + REWARDED, "closed:" + REWARDED);
    }

    @Test
    public void bannerIsShownInTheContainerClickedAndDestroyed() {
        IronsourceLoader loader = start("app-key");
        FrameLayout container = new FrameLayout(activity);
        loader.setBannerContainer(container);
        loader.displayBanner();
        // The wait covers the 1000 ms banner load, after which the loader has put the layout into
        // the container.
        idle(1000);
        assertEquals(1, container.getChildCount());
        // Banner reports use "Banner" in place of a position, with a Success event before the
        // impression.
        assertReports("event:Success/Banner", "impressed:Banner");

        // A tap on the layout is how IronSource reports a click; the loader answers with a Click
        // event, then a clicked report.
        container.getChildAt(0).performClick();
        assertReports("event:Success/Banner", "impressed:Banner", "event:Click/Banner", "clicked:Banner");

        // onDestroy must take the layout out of the container.
        loader.onDestroy();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void bannerLoadFailureLogsTheErrorAndAsksForAnother() {
        IronsourceLoader loader = start("");
        FrameLayout container = new FrameLayout(activity);
        loader.setBannerContainer(container);
        loader.displayBanner();
        idle(1000);
        // Without a key the banner load fails at 1000 ms: an Error event, then a second report of
        // which only the "/Error" ending is fixed.
        assertEquals(2, reports.size());
        assertEquals("event:Error/Banner", reports.get(0));
        assertTrue(reports.get(1).endsWith("/Error"));
        idle(1000);
        // Another second brings a second failed load and two more reports, showing the loader asks
        // again after each failure, while the container stays empty.
        assertEquals(4, reports.size());
        assertEquals(0, container.getChildCount());
    }
}
