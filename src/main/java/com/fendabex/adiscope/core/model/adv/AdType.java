/*
 * Static checks that compare an ad-type string against fixed names, so callers can pick row styles
 * and flows by type. Each exact check calls equals on the constant.
 */
package com.fendabex.adiscope.core.model.adv;

/**
 * Ad-type names as the server sends them: offerwall campaigns CPI, CPE, CPA, CPCA, CPS and
 * sponsorships SP_*. Every check takes null as no match.
 */
public class AdType {

    /**
     * True for any of the five offerwall names. Each check compares the whole string, so
     * sponsorship types never match; for example, SP_CPA is not CPA.
     */
    public static boolean isOfferwall(String type) {
        return isOfferwallCPI(type) || isOfferwallCPE(type) || isOfferwallCPA(type) || isOfferwallCPCA(type) || isOfferwallCPS(type);
    }

    public static boolean isSponsorship(String type) {
        // Only a prefix test, so any type that starts with SP_ counts, not just the three named
        // below. The null test comes first, so startsWith is never called on null.
        return type != null && type.startsWith("SP_");
    }

    public static boolean isOfferwallCPI(String type) {
        return "CPI".equals(type);
    }

    public static boolean isOfferwallCPE(String type) {
        return "CPE".equals(type);
    }

    public static boolean isOfferwallCPA(String type) {
        return "CPA".equals(type);
    }

    public static boolean isOfferwallCPCA(String type) {
        return "CPCA".equals(type);
    }

    public static boolean isOfferwallCPS(String type) {
        return "CPS".equals(type);
    }

    public static boolean isSponsorshipCPA(String type) {
        return "SP_CPA".equals(type);
    }

    public static boolean isSponsorshipCPCA(String type) {
        return "SP_CPCA".equals(type);
    }

    public static boolean isSponsorshipCPS(String type) {
        return "SP_CPS".equals(type);
    }
}
