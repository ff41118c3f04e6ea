/*
 * Stand-in for the LevelPlay ad SDK's impression listener.
 */
package com.unity3d.mediation.impression;

public interface LevelPlayImpressionDataListener
{
    void onImpressionSuccess(LevelPlayImpressionData impressionData);
}
