/*
 * Gives the four outcomes an adapter writes under "result", numbered 1 to 4.
 */
package com.fendabex.adiscope;

/**
 * Values of the "result" key in network reports. None is 0, because a bundle without "result"
 * reads as 0.
 */
public class AdiscopeNetworkResult {

    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_COMMON_FAIL = 2;
    public static final int RESULT_NO_FILL = 3;
    public static final int RESULT_TIME_OUT = 4;
}
