/*
 * Turns links met in web content into Intents: plain viewing, sending to the recipient of sms
 * links, and app links that start one of this app's own activities by class name. Only openAppLink
 * checks that a target exists before starting; openInBrowser lets the exception through.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for links met in web pages.
 */
class IntentUtils {

    /**
     * Throws ActivityNotFoundException when no app can view the URL.
     */
    static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Intent that sends to the URI's recipient (sms and smsto links).
     */
    static Intent createSchemeIntent(Uri data, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, data);
    }

    /**
     * Opens an app link of the form andromo://SimpleClassName[/page]: starts that activity of this
     * app, handing the page path over as the navigation page. Returns false when no such activity
     * exists.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.length() == 0) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + name);
        String page = uri.getPath();
        if (page != null && page.length() > 0) {
            intent.putExtra("com.vellerio.saydmutawliyousefmp3.NAVIGATION_PAGE", page);
        }
        // Resolving first turns an unknown class name into a false return instead of an
        // ActivityNotFoundException from startActivity.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
