/*
 * Outcome of a join request, held in package-private fields with getters only. When result is
 * false, campaignRemove and refreshCampaign tell the caller how to update the joined row, and
 * refreshActionUrl goes with the replacement.
 */
package com.fendabex.adiscope.core.model.adv;

/**
 * Answer to requestJoin: on result the landing actionUrl; otherwise code, the server's message
 * and maybe a campaign that replaces or removes the joined one.
 */
public class OfferwallLandingInfo {
    boolean result;
    String actionUrl;
    int code;
    boolean campaignRemove;
    /**
     * An object field, so it stays null when the answer carries no replacement campaign; check it
     * before use.
     */
    OfferwallItem refreshCampaign;
    String refreshActionUrl;
    String clientTitle;
    String clientMessage;

    public boolean isResult() {
        return result;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public int getCode() {
        return code;
    }

    public boolean isCampaignRemove() {
        return campaignRemove;
    }

    public OfferwallItem getRefreshCampaign() {
        return refreshCampaign;
    }

    public String getRefreshActionUrl() {
        return refreshActionUrl;
    }

    public String getClientTitle() {
        return clientTitle;
    }

    public String getClientMessage() {
        return clientMessage;
    }
}
