/*
 * Stand-in for the LevelPlay ad SDK's entry point (com.unity3d.mediation.LevelPlay), which
 * mediates ad networks over the internet. It serves test ads: init succeeds when the request
 * has an app key and fails without one, answering on the main thread.
 */
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

public class LevelPlay
{
    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.appKey == null || request.appKey.isEmpty())
                listener.onInitFailed(new LevelPlayInitError("Missing app key"));
            else
                listener.onInitSuccess(new LevelPlayConfiguration(request.appKey, request.userId));
        });
    }

    // Test ads are the same with or without consent and metadata, and carry no impression data.
    public static void setConsent(boolean consent)
    {
    }

    public static void setMetaData(String key, String value)
    {
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener)
    {
    }
}
