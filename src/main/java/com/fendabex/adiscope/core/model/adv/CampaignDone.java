/*
 * Extends an offerwall item with attend and done times and a valid status. setValidStatus is the
 * only mutator, so the status can be set on an entry after it has been parsed.
 */
package com.fendabex.adiscope.core.model.adv;

/**
 * A campaign from the user's history: the offerwall item with the times (seconds) it was
 * attended and done. validStatus 0 marks one still on offer.
 */
public class CampaignDone extends OfferwallItem {
    long attendTime;
    long doneTime;
    /**
     * Read by OngoingFragment, which maps 0 to the participating state and every other value to
     * the deadline state.
     */
    int validStatus;

    public long getAttendTime() {
        return attendTime;
    }

    public long getDoneTime() {
        return doneTime;
    }

    public int getValidStatus() {
        return validStatus;
    }

    public void setValidStatus(int validStatus) {
        this.validStatus = validStatus;
    }
}
