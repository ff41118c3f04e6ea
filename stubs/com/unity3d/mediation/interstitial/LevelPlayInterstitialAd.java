/*
 * Stand-in for the LevelPlay ad SDK's interstitial ad. It serves test ads, answering on the main
 * thread: a load reports loaded and makes the ad ready; a show displays it and closes it, leaving
 * it not ready. No placement is capped.
 */
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayInterstitialAd
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LevelPlayAdInfo adInfo;
    private final String adUnitId;
    private LevelPlayInterstitialAdListener listener;
    private boolean ready = false;

    public LevelPlayInterstitialAd(String adUnitId)
    {
        this.adUnitId = adUnitId;
        this.adInfo = new LevelPlayAdInfo(adUnitId, "INTERSTITIAL");
    }

    public static boolean isPlacementCapped(String placement)
    {
        return false;
    }

    public void setListener(LevelPlayInterstitialAdListener listener)
    {
        this.listener = listener;
    }

    public boolean isAdReady()
    {
        return ready;
    }

    public void loadAd()
    {
        handler.post(() -> {
            ready = true;
            if (listener != null)
                listener.onAdLoaded(adInfo);
        });
    }

    public void showAd(Activity activity)
    {
        showAd(activity, null);
    }

    public void showAd(Activity activity, String placement)
    {
        boolean shown = ready;
        ready = false;
        handler.post(() -> {
            if (listener == null)
                return;
            if (!shown)
            {
                listener.onAdDisplayFailed(new LevelPlayAdError(adUnitId, "No ad ready to show"), adInfo);
                return;
            }
            listener.onAdDisplayed(adInfo);
            listener.onAdClosed(adInfo);
        });
    }
}
