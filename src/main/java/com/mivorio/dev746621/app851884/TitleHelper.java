package com.mivorio.dev746621.app851884;

import android.content.Context;

/**
 * The title the screens name the app by.
 */
public class TitleHelper {

    /** The string resource of the app label; callers cache it, -1 meaning not yet resolved. */
    static int resolveIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string at index, or the app label when index is 0. */
    static String getTitle(Context context, int index) {
        if (index == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(index);
    }
}
