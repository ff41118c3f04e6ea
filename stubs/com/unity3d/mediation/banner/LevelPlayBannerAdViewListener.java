/*
 * Stand-in for the LevelPlay ad SDK's banner listener; the callbacks besides loaded and load
 * failed have empty defaults.
 */
package com.unity3d.mediation.banner;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public interface LevelPlayBannerAdViewListener
{
    void onAdLoaded(LevelPlayAdInfo adInfo);

    void onAdLoadFailed(LevelPlayAdError error);

    default void onAdClicked(LevelPlayAdInfo adInfo)
    {
    }

    default void onAdDisplayed(LevelPlayAdInfo adInfo)
    {
    }

    default void onAdDisplayFailed(LevelPlayAdInfo adInfo, LevelPlayAdError error)
    {
    }

    default void onAdExpanded(LevelPlayAdInfo adInfo)
    {
    }

    default void onAdCollapsed(LevelPlayAdInfo adInfo)
    {
    }

    default void onAdLeftApplication(LevelPlayAdInfo adInfo)
    {
    }
}
