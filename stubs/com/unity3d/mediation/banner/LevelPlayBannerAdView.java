/*
 * Stand-in for the LevelPlay ad SDK's banner view. It serves test ads, answering on the main
 * thread: it wants the standard 320 x 50 dp; a load reports loaded, and while auto-refresh is not
 * paused the ad is loaded again every minute that the banner is shown.
 */
package com.unity3d.mediation.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayBannerAdView extends View
{
    private static final long REFRESH_MILLIS = 60000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::autoRefresh;
    private final LevelPlayAdInfo adInfo;
    private LevelPlayBannerAdViewListener listener;
    private boolean loaded = false;
    private boolean paused = false;

    public LevelPlayBannerAdView(Context context, String adUnitId)
    {
        super(context);
        adInfo = new LevelPlayAdInfo(adUnitId, "BANNER");
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(320 * density), widthMeasureSpec), resolveSize(Math.round(50 * density), heightMeasureSpec));
    }

    public void loadAd()
    {
        handler.post(this::reportLoaded);
    }

    public void destroy()
    {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }

    public void pauseAutoRefresh()
    {
        paused = true;
        handler.removeCallbacks(refresh);
    }

    public void resumeAutoRefresh()
    {
        paused = false;
        if (loaded)
            scheduleRefresh();
    }

    private void reportLoaded()
    {
        loaded = true;
        if (listener != null)
            listener.onAdLoaded(adInfo);
        scheduleRefresh();
    }

    private void autoRefresh()
    {
        if (isShown())
            reportLoaded();
        else
            scheduleRefresh();
    }

    private void scheduleRefresh()
    {
        handler.removeCallbacks(refresh);
        if (!paused)
            handler.postDelayed(refresh, REFRESH_MILLIS);
    }
}
