/*
 * Looks up resource ids by name at runtime with Resources.getIdentifier, one wrapper per resource
 * type, always in the context's own package. Because lookup is by string, a renamed or removed
 * resource is not a build error but a 0 at run time; getLayoutId(context, "foo") finds
 * R.layout.foo only if the app has it.
 */
package com.fendabex.adiscope.util;

import android.content.Context;

/** Resource ids looked up by name in the context's package; 0 when there is no such resource. */
public class ResId {

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return get(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return get(context, name, "color");
    }

    public static int getAnimationId(Context context, String name) {
        return get(context, name, "anim");
    }

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
