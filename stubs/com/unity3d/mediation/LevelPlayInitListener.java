/*
 * Stand-in for the LevelPlay ad SDK's init listener.
 */
package com.unity3d.mediation;

public interface LevelPlayInitListener
{
    void onInitFailed(LevelPlayInitError error);

    void onInitSuccess(LevelPlayConfiguration configuration);
}
