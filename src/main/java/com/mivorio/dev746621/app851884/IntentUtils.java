/*
 * Static helpers that turn a link into an Intent and start it, either in another app or as one of
 * this package's own activities.
 */
package com.mivorio.dev746621.app851884;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links the web screen hands to other apps or to its own screens.
 */
public class IntentUtils {

    /**
     * Opens the URL in whatever app views it. Throws ActivityNotFoundException when none does.
     */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets callers pass any Context, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * sms and smsto compose a message; any other scheme is viewed.
     */
    static Intent createIntent(Uri uri, String scheme) {
        // The scheme is passed apart from the Uri and compared case-sensitively; null or any other
        // value gives ACTION_VIEW.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * mivorio:&lt;ActivitySimpleName&gt; starts that activity of this package. False when the
     * package declares no such activity.
     */
    static boolean handleUri(Activity activity, Uri uri) {
        Intent intent = new Intent();
        // For "mivorio:Foo" this targets the class named by the package name plus ".Foo", using
        // the part after the colon exactly as written.
        intent.setClassName(activity, activity.getPackageName() + "." + uri.getSchemeSpecificPart());
        // Checking that the intent resolves first avoids the ActivityNotFoundException
        // startActivity would throw.
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
