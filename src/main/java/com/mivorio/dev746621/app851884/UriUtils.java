/*
 * Both methods hand back the URI object they were given: encode does so for any input, and
 * toExternalUri only after checking that a scheme is present.
 */
package com.mivorio.dev746621.app851884;

import android.net.Uri;

/**
 * The URIs handed to other apps.
 */
public class UriUtils {

    /**
     * The URI with its scheme, host, path, query and fragment as written. The flags do not change
     * the result.
     */
    static Uri encode(Uri uri, int flags) {
        return uri;
    }

    /**
     * A URI another app can open: one with a scheme is returned as is. Throws
     * IllegalArgumentException when it has none.
     */
    static Uri toExternalUri(Uri uri) {
        // A relative reference such as "song.ogg" parses with no scheme and is rejected here
        // instead of being passed on.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri;
    }
}
