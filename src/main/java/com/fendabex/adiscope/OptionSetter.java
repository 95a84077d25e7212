/*
 * Lets a caller pass two options: childYN as a String and useCloudFrontProxy as a boolean.
 */
package com.fendabex.adiscope;

public interface OptionSetter {

    void setChildYN(String childYN);

    void setUseCloudFrontProxy(boolean useCloudFrontProxy);
}
