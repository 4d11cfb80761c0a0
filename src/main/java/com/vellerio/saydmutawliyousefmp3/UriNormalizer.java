/*
 * Turns phone numbers and URIs into the form handed to other apps.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.net.Uri;

/**
 * Builds the URIs handed to other apps. The int tags are not used.
 */
class UriNormalizer {

    /**
     * The tel: URI of a phone number.
     */
    static Uri parseNormalized(String phone, int tag) {
        // fromParts encodes the number as the scheme-specific part, so characters such as "#" do
        // not start a fragment.
        return Uri.fromParts("tel", phone, null);
    }

    static Uri normalize(Uri uri, int tag) {
        return uri.normalizeScheme();
    }

    /**
     * A form a browser can open: vnd.youtube:ID becomes the YouTube watch page; other URIs stay.
     */
    static Uri toExternalUri(Uri uri) {
        if ("vnd.youtube".equals(uri.getScheme())) {
            String id = uri.getSchemeSpecificPart();
            if (id.startsWith("//")) {
                id = id.substring(2);
            }
            return Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(id));
        }
        return uri;
    }
}
