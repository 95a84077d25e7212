/*
 * Read-only reward value; the amount is a long, so only whole units.
 */
package com.fendabex.adiscope.reward;

/**
 * A reward handed to the app: its type (unit) and amount.
 */
public interface RewardItem {
    String getType();

    long getAmount();
}
