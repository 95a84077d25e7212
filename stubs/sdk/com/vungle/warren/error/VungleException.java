// Stand-in for Vungle SDK 6.12 com.vungle.warren.error.VungleException: plain replacement so the SDK's code runs here; not the real SDK.
package com.vungle.warren.error;

public class VungleException extends Exception {
    private final int exceptionCode;

    public VungleException(int exceptionCode) {
        super("Vungle error code " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
