/*
 * Checks that analytics messages reach the Singular SDK classes, whose recorded events, config and
 * referrer are read back, and that third-party bundles are claimed or left unclaimed. unclaimed
 * searches the "Horque" log tag for the "was not consumed" line logged when no handler takes a
 * message.
 */
package com.privera.android.horque;

import android.content.Intent;
import android.net.Uri;

import com.singular.sdk.Singular;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    /**
     * Events are recorded as lists of the event name followed by its attributes, newest last.
     */
    private static List<Object> lastEvent()
    {
        List<List<Object>> events = Singular.getEvents();
        return events.get(events.size() - 1);
    }

    private static boolean unclaimed(String what)
    {
        return ShadowLog.getLogsForTag("Horque").stream().anyMatch(log -> log.msg.contains(what + " was not consumed"));
    }

    @Test
    public void eventsAndRevenueReachSingular()
    {
        Harness.start();
        // The attribute string is pipe-separated type, key and value triples; i gives an Integer
        // and s a String, so "12" arrives as the number 12.
        Harness.send("SINGULAR_LOG_EVENT", "match_end", "i|score|12|s|mode|hard");
        assertEquals(List.of("match_end", "score", 12, "mode", "hard"), lastEvent());
        // An empty attribute string records the event name alone.
        Harness.send("SINGULAR_LOG_EVENT", "app_open", "");
        assertEquals(List.of("app_open"), lastEvent());
        Harness.send("SINGULAR_LOG_REVENUE", "1.99", "coins", "order-1", "token-1");
        // Revenue is recorded in USD with the price parsed to a double, followed by the three
        // strings in order, then 1 and the price again.
        assertEquals(List.of("revenue", "USD", 1.99, "coins", "order-1", "token-1", 1, 1.99), lastEvent());
    }

    /**
     * A list cut short, an unknown type letter and a d value that isn't a number record no events,
     * and SINGULAR_LOG_EVENT is logged as not consumed.
     */
    @Test
    public void malformedEventListsAreNotClaimed()
    {
        Harness.start();
        int count = Singular.getEvents().size();
        Harness.send("SINGULAR_LOG_EVENT", "short", "i|score");
        Harness.send("SINGULAR_LOG_EVENT", "unknown", "x|score|1");
        Harness.send("SINGULAR_LOG_EVENT", "bad_number", "d|goals|many|s|mode|easy");
        assertEquals(count, Singular.getEvents().size());
        assertTrue(unclaimed("SINGULAR_LOG_EVENT"));
    }

    @Test
    public void keyLaunchDeepLinkAndInstallReferrerReachSingular()
    {
        Harness.mountStorage(500000);
        Uri link = Uri.parse("horque://open/promo");
        // As in AdsTest, the key is a system property read during launch and cleared straight
        // after.
        System.setProperty("SINGULAR_API_KEY", "api-key");
        HorqueActivity activity;
        try
        {
            activity = Harness.launch(Robolectric.buildActivity(HorqueActivity.class, new Intent(Intent.ACTION_VIEW, link))).get();
        }
        finally
        {
            System.clearProperty("SINGULAR_API_KEY");
        }
        assertEquals("api-key", Singular.getConfig().apiKey);
        assertEquals(link, Singular.getConfig().openUri);
        // The broadcast is addressed to the app's own package with a referrer extra; after idling,
        // that referrer has reached Singular.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
                .putExtra("referrer", "utm_source=test"));
        Harness.idle();
        assertEquals("utm_source=test", Singular.getInstallReferrer());
    }

    /**
     * Listed HELIOS messages are claimed and an unlisted one is not; the bridge's worker thread is
     * reached by reflection to show it is alive while the activity runs and stops on destroy.
     */
    @Test
    public void heliosBundlesAreQueuedAndWorkerStopsOnDestroy() throws Exception
    {
        ActivityController<HorqueActivity> controller = Harness.start();
        Harness.send("HELIOS_GAME_LAUNCH");
        Harness.send("HELIOS_RECORD_EVENT", "goal");
        Harness.send("HELIOS_NOT_LISTED");
        assertFalse(unclaimed("HELIOS_GAME_LAUNCH"));
        assertFalse(unclaimed("HELIOS_RECORD_EVENT"));
        assertTrue(unclaimed("HELIOS_NOT_LISTED"));
        // Reflection ties the test to the private field names heliosBridge and thread.
        Field bridgeField = HorqueActivity.class.getDeclaredField("heliosBridge");
        bridgeField.setAccessible(true);
        Object bridge = bridgeField.get(controller.get());
        Field threadField = bridge.getClass().getDeclaredField("thread");
        threadField.setAccessible(true);
        Thread worker = (Thread) threadField.get(bridge);
        assertTrue(worker.isAlive());
        controller.pause().stop().destroy();
        assertFalse(worker.isAlive());
    }
}
