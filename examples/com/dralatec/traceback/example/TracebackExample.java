/*
 * Runs the SDK end to end under Robolectric, playing by hand the callbacks that Chartboost would
 * make. It builds an activity and gives Chartboost an app delegate that prints each call. It then
 * starts Traceback with that activity, registers a printing listener for each ad event and only
 * then plays the callbacks, so the output shows both the local events and the calls that reach the
 * app. The app delegate is set before Traceback.initialize so that the SDK starts with it already
 * in place, and the listeners are registered before any callback so no posted event goes unseen.
 */
package com.dralatec.traceback.example;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.Traceback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * An app that starts the SDK, with Chartboost's calls made by hand: run under Robolectric with
 * mvn -q test -Dtest=TracebackExample
 */
@RunWith(RobolectricTestRunner.class)
public class TracebackExample {
    /**
     * The app's own delegate: each line it prints shows a callback that was passed on to the app
     * rather than only turned into a local event.
     */
    private static class AppDelegate extends ChartboostDelegate {
        @Override
        public void didDisplayInterstitial(String location) {
            System.out.println("app delegate: didDisplayInterstitial " + location);
        }

        @Override
        public void didClickInterstitial(String location) {
            System.out.println("app delegate: didClickInterstitial " + location);
        }

        @Override
        public void didDismissInterstitial(String location) {
            System.out.println("app delegate: didDismissInterstitial " + location);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            System.out.println("app delegate: didDisplayRewardedVideo " + location);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            System.out.println("app delegate: didCompleteRewardedVideo " + location + " " + reward);
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            System.out.println("app delegate: didDismissRewardedVideo " + location);
        }
    }

    @Test
    public void run() {
        // Only create() runs here; start and resume wait until the SDK and the listeners are in
        // place, so any activity-start handling happens with them set up.
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).create();
        Chartboost.setDelegate(new AppDelegate());
        Traceback.initialize(app.get());
        // The loop variable is final so each anonymous listener captures its own event name for
        // the printout.
        for (final String event : new String[]{LocalEventConsts.EVENT_AD_DISPLAYED, LocalEventConsts.EVENT_AD_CLICKED,
                LocalEventConsts.EVENT_AD_CLOSED, LocalEventConsts.EVENT_VIDEO_COMPLETED,
                LocalEventConsts.EVENT_IMP_EXTRA}) {
            // LocalEventManager keeps these listeners in a static map and never removes them, so
            // they stay registered for the rest of the run.
            LocalEventManager.register(event, new LocalEvent() {
                @Override
                public void onEvent(JSONObject eventExtra, Object... params) {
                    System.out.println("event " + event + " " + eventExtra);
                }
            });
        }
        // The activity start happens now, after initialization, so a listener for
        // EVENT_ACTIVITY_STARTED posted through IntegrationUtils would see it.
        app.start().resume();

        // Chartboost calls the delegate that the SDK installed.
        ChartboostDelegate chartboost = Chartboost.getDelegate();
        // Display, click and dismiss use the same location, so the click and the close can be tied
        // back to this display.
        chartboost.didDisplayInterstitial("Home");
        chartboost.didClickInterstitial("Home");
        chartboost.didDismissInterstitial("Home");
        // A repeated dismiss: the integration test expects only the first dismiss after a display
        // to be posted as ad_closed.
        chartboost.didDismissInterstitial("Home");
        chartboost.didDisplayRewardedVideo("Level");
        // A positive reward (10), which the integration test expects to be carried in the
        // video_completed extras; a reward of 0 is left out.
        chartboost.didCompleteRewardedVideo("Level", 10);
        chartboost.didDismissRewardedVideo("Level");
    }
}
