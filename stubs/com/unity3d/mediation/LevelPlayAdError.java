/*
 * Stand-in for the LevelPlay ad SDK's ad error: the ad unit and what went wrong.
 */
package com.unity3d.mediation;

public class LevelPlayAdError
{
    private final String adUnitId;
    private final String message;

    public LevelPlayAdError(String adUnitId, String message)
    {
        this.adUnitId = adUnitId;
        this.message = message;
    }

    @Override
    public String toString()
    {
        return "LevelPlayAdError: adUnitId=" + adUnitId + ", " + message;
    }
}
