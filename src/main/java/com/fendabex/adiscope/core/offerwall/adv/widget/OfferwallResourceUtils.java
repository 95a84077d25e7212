/*
 * Holds one static prefix shared by every caller, so setThemeType should run before screens look
 * up resources. Until then, and after a null or empty type, all lookups use the default theme.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.content.Context;
import android.text.TextUtils;

import com.fendabex.adiscope.util.ResId;

import java.util.Locale;

/**
 * Theme resources of the offerwall screens. The unit's theme type picks a name prefix
 * ("nps_" + lower-case type); a resource is that prefix plus a suffix such as "_bg_round" or
 * "_title_color", taken from the default theme ("nps_default") when the unit's theme lacks it.
 */
public class OfferwallResourceUtils {
    private static final String DEFAULT_PREFIX = "nps_default";
    private static String prefix = DEFAULT_PREFIX;

    public static void setThemeType(String themeType) {
        // Locale.US keeps lower-casing independent of the device language; for example, "DARK"
        // gives "nps_dark" on any device.
        prefix = TextUtils.isEmpty(themeType) ? DEFAULT_PREFIX : "nps_" + themeType.toLowerCase(Locale.US);
    }

    /** Drawable resource id of prefix + suffix. */
    public static int getDrawableId(Context context, String suffix) {
        int id = ResId.getDrawableId(context, prefix + suffix);
        return id != 0 ? id : ResId.getDrawableId(context, DEFAULT_PREFIX + suffix);
    }

    /** Colour value of prefix + suffix. */
    public static int getColor(Context context, String suffix) {
        int id = ResId.getColorId(context, prefix + suffix);
        // Example: with the prefix nps_dark, "_main_color" tries nps_dark_main_color, then
        // nps_default_main_color. If neither exists, the id is 0 and getColor throws
        // Resources.NotFoundException.
        return context.getResources().getColor(id != 0 ? id : ResId.getColorId(context, DEFAULT_PREFIX + suffix));
    }

    /** The theme's main colour. */
    public static int getThemeColor(Context context) {
        return getColor(context, "_main_color");
    }
}
