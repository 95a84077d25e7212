/*
 * Forwards both options to the shared AdiscopeCore singleton, which keeps the values; this object
 * holds no state.
 */
package com.fendabex.adiscope.core;

import com.fendabex.adiscope.OptionSetter;

public class OptionSetterImpl implements OptionSetter {
    @Override
    public void setChildYN(String childYN) { AdiscopeCore.getInstance().setChildYn(childYN); }

    @Override
    public void setUseCloudFrontProxy(boolean useCloudFrontProxy) {
        AdiscopeCore.getInstance().setUseCloudFrontProxy(useCloudFrontProxy);
    }
}
