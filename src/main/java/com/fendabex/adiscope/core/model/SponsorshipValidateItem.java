/*
 * Result object with package-private fields and getters only. Callers branch on isResult, and read
 * pageUrl on success or the title and message otherwise.
 */
package com.fendabex.adiscope.core.model;

/**
 * Answer of GET /offerwall/v2/sponsorship/validate/item/{itemId}/creatives/{creativesId}/user,
 * a sponsorship's join: on result the path of the sponsorship's page on the API host; otherwise
 * the server's message.
 */
public class SponsorshipValidateItem {
    boolean result;
    String pageUrl;
    String clientTitle;
    String clientMessage;

    public boolean isResult() {
        return result;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getClientTitle() {
        return clientTitle;
    }

    public String getClientMessage() {
        return clientMessage;
    }
}
