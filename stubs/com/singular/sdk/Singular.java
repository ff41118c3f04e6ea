/*
 * Stand-in for the attribution SDK, which reports to its own servers. In place of sending, it
 * records each event (its name, then its values in order) with the config it was initialised
 * with, and logs it.
 */
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Singular
{
    private static SingularConfig config;
    private static String installReferrer;
    private static final List<List<Object>> events = new ArrayList<List<Object>>();

    /**
     * The context is ignored in this stub, while the real SDK uses it to start its tracking
     * session.
     */
    public static synchronized void init(Context context, SingularConfig singularConfig)
    {
        config = singularConfig;
        Log.d("Horque", "Singular init: " + config.apiKey + ", open uri " + config.openUri);
    }

    public static synchronized SingularConfig getConfig()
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
        Log.d("Horque", "Singular install referrer: " + referrer);
    }

    public static synchronized List<List<Object>> getEvents()
    {
        return new ArrayList<List<Object>>(events);
    }

    private static synchronized void record(Object... event)
    {
        events.add(Arrays.asList(event));
        Log.d("Horque", "Singular event: " + Arrays.toString(event));
    }

    public static void event(String name)
    {
        record(name);
    }

    public static void event(String name, Object... values)
    {
        Object[] event = new Object[values.length + 1];
        event[0] = name;
        System.arraycopy(values, 0, event, 1, values.length);
        record(event);
    }

    public static void revenue(String currency, double amount, String productSKU, String productName, String productCategory, int productQuantity, double productPrice)
    {
        record("revenue", currency, amount, productSKU, productName, productCategory, productQuantity, productPrice);
    }
}
