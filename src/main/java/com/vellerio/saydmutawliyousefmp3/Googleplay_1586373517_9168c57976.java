/*
 * Opens the store page named by a string resource, building an Amazon, alternate-store or Google
 * Play link depending on IntentHelper's checks.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1586373517_9168c57976 {
    public void runIntent(Context context) {
        // Prepare parameters
        Context appContext = context.getApplicationContext();
        String url_data = appContext.getResources().getString(R.string.Googleplay_1586373517_9168c57976_sublink);

        if (IntentHelper.isAmazonMarket()) {
            String url = IntentHelper.toAmazonPath(url_data);
            if (!url.isEmpty()) {
                IntentHelper.openMarketLink(context, "amzn://apps/" + url, "http://www.amazon.com/gp/mas/dl/" + url);
            } else {
                // An empty Amazon path ends here with a short toast.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentHelper.isAlternateStore()) {
            String url = IntentHelper.getAlternateStoreUrl(context, url_data);
            // A null or empty alternate URL does nothing, without a toast.
            if (url != null && !url.equals("")) {
                IntentHelper.openMarketLink(context, url, url);
            }
        } else {
            String uri_data;

            // Handle different formats of the link being supplied
            if (url_data.startsWith("details?") || url_data.startsWith("developer?")) {
                uri_data = "http://play.google.com/store/apps/" + url_data;
            } else if (url_data.startsWith("dev?")) {
                uri_data = "https://play.google.com/store/apps/" + url_data;
            } else {
                uri_data = "http://play.google.com/store/" + url_data;
            }
            // The market scheme gets the raw resource text, while the web form gets the prefixed
            // one.
            IntentHelper.openMarketLink(context, "market://" + url_data, uri_data);
        }

    }
}
