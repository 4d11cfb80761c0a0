// Stand-in for the ad service: banners show nothing and an interstitial hands over at once.
package com.vellerio.saydmutawliyousefmp3;

import android.app.Activity;
import android.widget.LinearLayout;

class AdBanner {

    /**
     * Shows nothing; the layout may be null.
     */
    static void load(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }

    /**
     * No interstitial is shown: the Runnable runs at once.
     */
    static void showInterstitial(Activity activity, Runnable onDone) {
        onDone.run();
    }
}
