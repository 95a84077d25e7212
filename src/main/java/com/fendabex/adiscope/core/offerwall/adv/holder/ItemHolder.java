/*
 * Base row holder with one field, position, which the binding code in RecommendListFragment sets
 * on every bind.
 */
package com.fendabex.adiscope.core.offerwall.adv.holder;

/**
 * Base of every row holder. position is the row the holder is bound to, so an image that arrives
 * late for a recycled row can be dropped.
 */
public class ItemHolder {
    public int position;
}
