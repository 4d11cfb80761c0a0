/*
 * Scheme checks and text extraction for URIs opened from web content, built on android.net.Uri.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.net.Uri;

/**
 * Reading URIs met in web pages.
 */
class UriHelper {

    /**
     * True for links in the app's own scheme, "andromo".
     */
    static boolean isAppLink(Uri uri) {
        // The scheme test is case-sensitive here, unlike isWebUri; a URI without a scheme gives
        // null and so false.
        return "andromo".equals(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // Matches "HTTP" as well as "http"; a missing scheme is false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /**
     * The number of a tel: URI, decoded.
     */
    static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    static String toDisplayText(String text) {
        return Uri.decode(text);
    }
}
