/*
 * Wraps the sponsorship list; the setter lets a caller replace or filter the list after parsing.
 */
package com.fendabex.adiscope.core.model.adv;

import java.util.List;

/**
 * The sponsorships offered to a user.
 */
public class Sponsorship {
    List<SponsorshipItem> items;

    public List<SponsorshipItem> getItems() {
        return items;
    }

    public void setItems(List<SponsorshipItem> items) {
        this.items = items;
    }
}
