/*
 * Gives the app's title text. getLabelRes reads the label resource id, and getTitle turns it into
 * a string, loading the label through the package manager when there is no resource.
 */
package com.mivorio.dev746621.app851884;

import android.content.Context;

/**
 * The title the screens name the app by.
 */
public class TitleHelper {

    /** The string resource of the app label; callers cache it, -1 meaning not yet resolved. */
    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string resource labelRes, or the app label when it is 0. */
    static String getTitle(Context context, int labelRes) {
        // A label written as a literal string has no resource, so labelRes is 0.
        if (labelRes == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(labelRes);
    }
}
