/*
 * Collects the fixed texts and two formatters that fill the description of failure reports, one
 * text per cause across loads, shows, and the media info and unit info requests. All members are
 * static, so callers use them without an instance.
 */
package com.fendabex.adiscope;

/**
 * Texts put in the "desc" of failure reports. The ones ending in ": " are followed by an
 * exception message.
 */
public class AdiscopeDescription {

    public static final String ADISCOPE_LOAD_EXCEPTION = "exception while loading: ";
    public static final String ADISCOPE_SHOW_EXCEPTION = "exception while showing: ";
    public static final String ALREADY_LOADING = "already loading";
    public static final String IRONSOURCE_LOAD_FAILED = "ironSource load failed";
    public static final String LOAD_FAILED = "load failed";
    public static final String MEDIA_INFO_BODY_EMPTY = "media info body is empty";
    public static final String MEDIA_INFO_CLIENT_ERROR = "media info client error";
    /**
     * Like the load and show exception texts, this one is a prefix that the caller completes.
     */
    public static final String MEDIA_INFO_FAILURE = "media info request failed: ";
    public static final String MEDIA_INFO_SERVER_ERROR = "media info server error";
    public static final String NETWORK_INITIALIZATION_FAILED = "network initialization failed";
    public static final String NETWORK_LOAD_PLACEMENT_EMPTY = "network placement is empty";
    public static final String NETWORK_NOT_FOUND = "network adapter not found";
    public static final String NETWORK_TIME_OUT = "network time out";
    public static final String NOT_LOADED_ITEM = "item is not loaded";
    public static final String NOT_LOADED_TO_SHOW = "no loaded ad to show";
    public static final String NO_FILL = "no fill";
    public static final String NO_MORE_ITEM = "no more item";
    public static final String TIME_LIMIT = "time limit";
    public static final String UNIT_INFO_BODY_EMPTY = "unit info body is empty";
    public static final String UNIT_INFO_CLIENT_ERROR = "unit info client error";
    public static final String UNIT_INFO_FAILURE = "unit info request failed: ";
    public static final String UNIT_INFO_INACTIVE = "unit is inactive";
    public static final String UNIT_INFO_IS_NOT_LIVE = "unit is not live";
    public static final String UNIT_INFO_SERVER_ERROR = "unit info server error";

    /**
     * The int is written as it is: 5 gives "load time out after 5 seconds", so a caller passing
     * milliseconds would get a wrong text.
     */
    public static String getTimeOutDescription(int seconds) {
        return "load time out after " + seconds + " seconds";
    }

    /**
     * The code comes before the message: message "no ad" and code "3" give "network error (code
     * 3): no ad". A null argument prints as "null".
     */
    public static String getNetworkDescription(String message, String code) {
        return "network error (code " + code + "): " + message;
    }
}
