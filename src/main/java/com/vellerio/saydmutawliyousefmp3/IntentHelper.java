/*
 * Reports which store variant is in use and opens store links. Both store checks are fixed to
 * false, so getAlternateStoreUrl always returns null and toAmazonPath is only a string conversion.
 * openMarketLink tries two URIs in order, then falls back to a toast.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. This is a Google Play build: no Amazon market, no alternate store.
 */
class IntentHelper {

    static boolean isAmazonMarket() {
        return false;
    }

    static boolean isAlternateStore() {
        return false;
    }

    /**
     * Converts a Play link such as "details?id=X" to the Amazon form "android?p=X"; "" when the
     * link has no package id.
     */
    static String toAmazonPath(String link) {
        if (link.startsWith("details?id=")) {
            return "android?p=" + link.substring("details?id=".length());
        }
        return "";
    }

    /**
     * There is no alternate store, so there is no URL for it.
     */
    static String getAlternateStoreUrl(Context context, String link) {
        return null;
    }

    /**
     * Opens the primary URI, else the fallback one; a toast tells when neither can be opened.
     */
    static void openMarketLink(Context context, String primaryUri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(context, primaryUri));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught, so any other failure from startActivity
            // reaches the caller.
            try {
                context.startActivity(viewIntent(context, fallbackUri));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A Context that is not an Activity has no task of its own, so Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
