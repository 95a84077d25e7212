/*
 * Reads the OS release, device model, app package name and SDK version once, in the constructor.
 * The fields have no getters, so they are only read by serializing the object.
 */
package com.fendabex.adiscope.core.model;

import android.content.Context;
import android.os.Build;

import com.fendabex.adiscope.util.Utils;

/**
 * Device, app and SDK description sent as one-line JSON in the user-agent header of every request.
 */
public class UserAgent {

    /**
     * Fixed value; it is the only field not taken from the device or the context.
     */
    private String os = "android";
    private String osVersion;
    private String model;
    private String packageName;
    private String sdkVersion;

    public UserAgent(Context context) {
        this.osVersion = Build.VERSION.RELEASE;
        this.model = Build.MODEL;
        this.packageName = context.getPackageName();
        this.sdkVersion = Utils.getSdkVersion();
    }
}
