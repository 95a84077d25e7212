/*
 * Models an error as a numeric code, a description and an optional trace id. The constructor is
 * private, so values come only from the eleven shared constants and from Builder.build. The
 * constants hold no trace id, and build always returns a new object with the base's code, so
 * listeners should compare getCode() rather than references. toString adds the trace id only when
 * one is set.
 */
package com.fendabex.adiscope;

/**
 * An error given to the app's listeners. The constants are shared; the Builder makes a copy of
 * one that also carries the server trace id of the request that failed.
 */
public class AdiscopeError {

    /**
     * Codes run from 0 to 10 in declaration order.
     */
    public static final AdiscopeError INTERNAL_ERROR = new AdiscopeError(0, "Internal error", null);
    public static final AdiscopeError MEDIATION_ERROR = new AdiscopeError(1, "Mediation error", null);
    public static final AdiscopeError INITIALIZE_ERROR = new AdiscopeError(2, "Initialize error", null);
    public static final AdiscopeError SERVER_SETTING_ERROR = new AdiscopeError(3, "Server setting error", null);
    public static final AdiscopeError INVALID_REQUEST = new AdiscopeError(4, "Invalid request", null);
    public static final AdiscopeError NETWORK_ERROR = new AdiscopeError(5, "Network error", null);
    public static final AdiscopeError NO_FILL = new AdiscopeError(6, "No fill", null);
    public static final AdiscopeError TIME_LIMIT = new AdiscopeError(7, "Time limit", null);
    public static final AdiscopeError SHOW_CALLED_BEFORE_LOAD = new AdiscopeError(8, "Show called before load", null);
    public static final AdiscopeError GOOGLE_FAMILY_ERROR = new AdiscopeError(9, "Google family policy error", null);
    public static final AdiscopeError TIME_OUT = new AdiscopeError(10, "Time out", null);

    private final int code;
    private final String description;
    private final String xb3TraceId;

    private AdiscopeError(int code, String description, String xb3TraceId) {
        this.code = code;
        this.description = description;
        this.xb3TraceId = xb3TraceId;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Example: TIME_OUT built with trace id "abc" prints as AdiscopeError{code=10,
     * description=Time out, xb3TraceId=abc}; without a trace id that part is left out.
     */
    @Override
    public String toString() {
        return "AdiscopeError{code=" + code + ", description=" + description
                + (xb3TraceId != null ? ", xb3TraceId=" + xb3TraceId : "") + "}";
    }

    /**
     * A Builder can be reused; the last trace id set goes into every later build, and without one,
     * build makes a copy whose trace id is null.
     */
    public static class Builder {
        private String xb3TraceId;

        public Builder xb3TraceId(String xb3TraceId) {
            this.xb3TraceId = xb3TraceId;
            return this;
        }

        /** Copies base's code and description and adds the trace id. */
        public AdiscopeError build(AdiscopeError base) {
            return new AdiscopeError(base.code, base.description, xb3TraceId);
        }
    }
}
