/*
 * Stand-in for the LevelPlay ad SDK's reward: its name and amount.
 */
package com.unity3d.mediation.rewarded;

public class LevelPlayReward
{
    private final String name;
    private final int amount;

    public LevelPlayReward(String name, int amount)
    {
        this.name = name;
        this.amount = amount;
    }

    @Override
    public String toString()
    {
        return "LevelPlayReward: " + amount + " " + name;
    }
}
