// Stand-in for Chartboost SDK 9.2 com.chartboost.sdk.events.CacheError: plain replacement so the SDK's code runs here; not the real SDK.
package com.chartboost.sdk.events;

public class CacheError {
    public enum Code {
        /**
         * Only NO_AD_FOUND exists here; Chartboost's CacheError.Code has many more codes.
         */
        NO_AD_FOUND(6);

        private final int errorCode;

        Code(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final Code code;

    public CacheError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CacheError: " + code;
    }
}
