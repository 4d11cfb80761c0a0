/*
 * Defers an activity start: it keeps the activity and intent it was built with and calls
 * startActivity when run, so any code that accepts a Runnable can trigger the start.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. once an interstitial is done.
 */
class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
