/*
 * Stand-in for the LevelPlay ad SDK's impression data, the impression listener's argument. Test
 * ads report no impressions, so none is ever made.
 */
package com.unity3d.mediation.impression;

public class LevelPlayImpressionData
{
}
