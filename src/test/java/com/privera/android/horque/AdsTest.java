/*
 * Exercises the LevelPlay ad messages (SUPERSONIC_*) that HorqueActivity handles and checks the
 * engine calls they produce. start sets the app key as a system property only for the launch, then
 * clears the engine record, so each expected list holds only the ad calls. Availability queries
 * answer with PostNativeResult, and each show that succeeds sends a STARTED and a CLOSED message
 * at once.
 */
package com.privera.android.horque;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;

import engine.ShadowNativeBindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /** Starts the game with the given LevelPlay app key ("" for none). */
    private static HorqueActivity start(String appKey)
    {
        // The key is read while the activity launches, so it is cleared in finally right after; an
        // empty key means the app runs with no ad key.
        System.setProperty("SUPERSONIC_APP_KEY", appKey);
        try
        {
            HorqueActivity activity = Harness.start().get();
            ShadowNativeBindings.clear();
            return activity;
        }
        finally
        {
            System.clearProperty("SUPERSONIC_APP_KEY");
        }
    }

    /**
     * Follows both ad kinds from availability through show and close. A repeated SUPERSONIC_INIT
     * with the same id loads nothing, so the interstitial just shown stays unloaded until an
     * explicit SUPERSONIC_LOAD_INTERSTITIAL.
     */
    @Test
    public void videoAndInterstitialShowAndCloseAndInitRunsOncePerUser()
    {
        start("key");
        Harness.send("SUPERSONIC_INIT", "user1");
        Harness.send("SUPERSONIC_IS_VIDEO_AVAILABLE", "level_end");
        Harness.send("SUPERSONIC_SHOW_VIDEO", "level_end");
        // Closing loads the next video.
        Harness.send("SUPERSONIC_IS_VIDEO_AVAILABLE");
        Harness.send("SUPERSONIC_IS_INTERSTITIAL_AVAILABLE", "menu");
        Harness.send("SUPERSONIC_SHOW_INTERSTITIAL");
        // The same id again does nothing, so the shown interstitial is not loaded again.
        Harness.send("SUPERSONIC_INIT", "user1");
        // Nothing is loaded at this point, so this show adds no calls to the record.
        Harness.send("SUPERSONIC_SHOW_INTERSTITIAL", "menu");
        Harness.send("SUPERSONIC_LOAD_INTERSTITIAL");
        Harness.send("SUPERSONIC_SHOW_INTERSTITIAL", "menu");
        // The shown interstitial is not ready until the next load.
        Harness.send("SUPERSONIC_IS_INTERSTITIAL_AVAILABLE", "menu");
        assertEquals(Arrays.asList("PostNativeResult true",
                "SendNativeMessage SUPERSONIC_VIDEO_STARTED", "SendNativeMessage SUPERSONIC_VIDEO_CLOSED",
                "PostNativeResult true", "PostNativeResult true",
                "SendNativeMessage SUPERSONIC_INTERSTITIAL_STARTED", "SendNativeMessage SUPERSONIC_INTERSTITIAL_CLOSED",
                "SendNativeMessage SUPERSONIC_INTERSTITIAL_STARTED", "SendNativeMessage SUPERSONIC_INTERSTITIAL_CLOSED",
                "PostNativeResult false"),
                Harness.engine());
    }

    /**
     * While the network is unreachable the first video load fails and the check answers false; the
     * failed load is retried later, and after that the check answers true.
     */
    @Test
    public void failedVideoLoadIsRetriedAndInitTakesNoUserId()
    {
        start("key");
        LevelPlayRewardedAd.setReachable(false);
        try
        {
            Harness.send("SUPERSONIC_INIT");
            Harness.send("SUPERSONIC_IS_VIDEO_AVAILABLE");
        }
        finally
        {
            LevelPlayRewardedAd.setReachable(true);
        }
        // Advancing the main looper 30 seconds runs the retry without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Harness.send("SUPERSONIC_IS_VIDEO_AVAILABLE");
        // An id after none runs init again.
        Harness.send("SUPERSONIC_INIT", "user1");
        Harness.send("SUPERSONIC_IS_VIDEO_AVAILABLE");
        assertEquals(Arrays.asList("PostNativeResult false", "PostNativeResult true", "PostNativeResult true"), Harness.engine());
    }

    /**
     * In landscape, SUPERSONIC_SHOW_BANNER with 0f and 1f must place the banner against the left
     * and bottom edges of its layout, narrower than the layout, and HIDE must make it GONE again.
     */
    @Test
    @Config(qualifiers = "land")
    public void bannerShowsAtItsBiasOverTheGameAndHides()
    {
        HorqueActivity activity = start("key");
        Harness.send("SUPERSONIC_INIT", "user1");
        // A new id runs init again, but the banner is made once.
        Harness.send("SUPERSONIC_INIT", "user2");
        // The banner sits in its own layout added over the game view as rootLayout's second child,
        // and stays GONE until shown.
        assertEquals(2, activity.rootLayout.getChildCount());
        ViewGroup layout = (ViewGroup) activity.rootLayout.getChildAt(1);
        View banner = layout.getChildAt(0);
        assertEquals(View.GONE, banner.getVisibility());

        Harness.send("SUPERSONIC_SHOW_BANNER", "bottom", 0f, 1f);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is narrower than the landscape layout, so the left edge is a real placement
        // and not full width.
        assertTrue(banner.getWidth() > 0 && banner.getRight() < layout.getWidth());
        assertEquals(0, banner.getLeft());
        assertEquals(layout.getHeight(), banner.getBottom());

        Harness.send("SUPERSONIC_HIDE_BANNER");
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * With no key both availability queries answer false, shows send nothing, and no banner layout
     * is added to rootLayout.
     */
    @Test
    public void withoutAppKeyNothingIsAvailable()
    {
        HorqueActivity activity = start("");
        Harness.send("SUPERSONIC_INIT", "user1");
        Harness.send("SUPERSONIC_IS_VIDEO_AVAILABLE", "level_end");
        Harness.send("SUPERSONIC_SHOW_VIDEO", "level_end");
        Harness.send("SUPERSONIC_IS_INTERSTITIAL_AVAILABLE", "menu");
        Harness.send("SUPERSONIC_SHOW_BANNER", "bottom", 0f, 1f);
        assertEquals(Arrays.asList("PostNativeResult false", "PostNativeResult false"), Harness.engine());
        assertEquals(1, activity.rootLayout.getChildCount());
    }
}
