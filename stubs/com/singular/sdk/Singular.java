/*
 * Stand-in for the attribution SDK, which reports to its own servers. In place of sending, it
 * records each event (its name, then its values in order) with the config it was initialised
 * with, and logs it.
 */
package tracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tracker
{
    private static TrackerConfig config;
    private static String installReferrer;
    private static final List<List<Object>> events = new ArrayList<List<Object>>();

    public static synchronized void init(Context context, TrackerConfig trackerConfig)
    {
        config = trackerConfig;
        Log.d("Horque", "Tracker init: " + config.apiKey + ", open uri " + config.openUri);
    }

    public static synchronized TrackerConfig getConfig()
    {
        return config;
    }

    public static synchronized String getInstallReferrer()
    {
        return installReferrer;
    }

    public static synchronized void setInstallReferrer(String referrer)
    {
        installReferrer = referrer;
        Log.d("Horque", "Tracker install referrer: " + referrer);
    }

    public static synchronized List<List<Object>> getEvents()
    {
        return new ArrayList<List<Object>>(events);
    }

    private static synchronized void record(Object... event)
    {
        events.add(Arrays.asList(event));
        Log.d("Horque", "Tracker event: " + Arrays.toString(event));
    }

    public static void logEvent(String name)
    {
        record(name);
    }

    public static void logEventWithArgs(String name, Object... values)
    {
        Object[] event = new Object[values.length + 1];
        event[0] = name;
        System.arraycopy(values, 0, event, 1, values.length);
        record(event);
    }

    public static void logRevenue(String currency, double amount, String productId, String orderId, String purchaseToken, int quantity, double price)
    {
        record("revenue", currency, amount, productId, orderId, purchaseToken, quantity, price);
    }
}
