/*
 * Static helpers that test link schemes and turn links into display text; none keeps state.
 */
package com.mivorio.dev746621.app851884;

import android.net.Uri;

/**
 * Tests and display forms of the URIs met in the web screen.
 */
public class UrlUtils {

    /** A link to one of the app's own screens (scheme mivorio). */
    static boolean isAppUri(Uri uri) {
        // The scheme match is exact and case-sensitive, so "Mivorio:" is not treated as an app
        // link.
        return "mivorio".equals(uri.getScheme());
    }

    /** The decoded URI, as shown to the user. */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** tel: with only the digits and '+' of the scheme-specific part. */
    static Uri toTelUri(Uri uri) {
        // Every character other than a digit or '+' is dropped: "tel:+12 (34) 5-6" becomes
        // "tel:+123456".
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceAll("[^0-9+]", ""), null);
    }

    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // As with isAppUri, an upper-case "HTTP" does not match.
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** The URL without its scheme and a leading "www.". */
    static String formatUrl(String url) {
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "").replaceFirst("^www\\.", "");
    }
}
