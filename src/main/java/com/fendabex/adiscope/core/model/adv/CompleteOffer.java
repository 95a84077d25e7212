/*
 * Outcome of completing an offer, held in package-private fields exposed through getters only.
 * code and the client texts are what a caller shows when isResult is false.
 */
package com.fendabex.adiscope.core.model.adv;

/**
 * Answer to completeOffer: result true when the offer completed; otherwise code and the server's
 * message.
 */
public class CompleteOffer {
    boolean result;
    int code;
    String clientTitle;
    String clientMessage;

    public boolean isResult() {
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getClientTitle() {
        return clientTitle;
    }

    public String getClientMessage() {
        return clientMessage;
    }
}
