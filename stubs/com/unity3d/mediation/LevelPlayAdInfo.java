/*
 * Stand-in for the LevelPlay ad SDK's ad info: the ad unit and format of an ad.
 */
package com.unity3d.mediation;

public class LevelPlayAdInfo
{
    private final String adUnitId;
    private final String adFormat;

    public LevelPlayAdInfo(String adUnitId, String adFormat)
    {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    @Override
    public String toString()
    {
        return "LevelPlayAdInfo: adUnitId=" + adUnitId + ", adFormat=" + adFormat;
    }
}
