/*
 * Stand-in for the LevelPlay ad SDK's configuration, handed over when init succeeds: the app key
 * and user id it was initialised with.
 */
package com.unity3d.mediation;

public class LevelPlayConfiguration
{
    private final String appKey;
    private final String userId;

    public LevelPlayConfiguration(String appKey, String userId)
    {
        this.appKey = appKey;
        this.userId = userId;
    }

    @Override
    public String toString()
    {
        return "LevelPlayConfiguration: appKey=" + appKey + ", userId=" + userId;
    }
}
