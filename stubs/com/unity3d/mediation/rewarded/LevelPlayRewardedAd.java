/*
 * Stand-in for the LevelPlay ad SDK's rewarded ad. It serves test ads, answering on the main
 * thread: a load reports loaded and makes the ad ready, or fails while a test has made the ad
 * network unreachable (setReachable); a show displays it, grants the reward and closes it, leaving
 * it not ready. No placement is capped.
 */
package com.unity3d.mediation.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayRewardedAd
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LevelPlayAdInfo adInfo;
    private final String adUnitId;
    private LevelPlayRewardedAdListener listener;
    private boolean ready = false;
    private static boolean reachable = true;

    public LevelPlayRewardedAd(String adUnitId)
    {
        this.adUnitId = adUnitId;
        this.adInfo = new LevelPlayAdInfo(adUnitId, "REWARDED");
    }

    public static boolean isPlacementCapped(String placement)
    {
        return false;
    }

    /** For tests: while unreachable, loads fail as on a network error. */
    public static void setReachable(boolean reachable)
    {
        LevelPlayRewardedAd.reachable = reachable;
    }

    public void setListener(LevelPlayRewardedAdListener listener)
    {
        this.listener = listener;
    }

    public boolean isAdReady()
    {
        return ready;
    }

    public void loadAd()
    {
        boolean loaded = reachable;
        handler.post(() -> {
            ready = loaded;
            if (listener != null && loaded)
                listener.onAdLoaded(adInfo);
            else if (listener != null)
                listener.onAdLoadFailed(new LevelPlayAdError(adUnitId, "Network unreachable"));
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
            listener.onAdRewarded(new LevelPlayReward("Reward", 1), adInfo);
            listener.onAdClosed(adInfo);
        });
    }
}
