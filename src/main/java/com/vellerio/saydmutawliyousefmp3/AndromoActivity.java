/*
 * Base screen that, in onCreate, sets the layout through the subclass and shows the Up arrow for
 * detail screens or screens with a reachable parent. The subclass supplies an array of simple
 * class names. Every name except the screen's own becomes an options-menu item whose id is its
 * index, and a tap starts that screen by name within the package. Up finishes a detail screen or
 * brings back the first named screen, clearing those above it. One named class is handled by its
 * own runIntent instead of being started.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view, shows the Up arrow and adds one options-menu
 * entry for each other entry of getParentClassNamesArray(). The entries are simple class names of
 * this package; Up opens the first of them, a detail screen finishes instead.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Group of the navigation entries; their item id is the index in getParentClassNamesArray().
     */
    private static final int NAVIGATION_GROUP_ID = 100;

    /**
     * Tells whether a screen has a parent to go Up to: the first entry of its class-name array
     * when that is another screen.
     */
    public static class ParentChecker {
        /**
         * Example: names {"Home","List"} on the List screen gives true; on the Home screen, or
         * with an empty array, it gives false.
         */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            String[] names = activity.getParentClassNamesArray();
            return names.length > 0 && !names[0].equals(activity.getClass().getSimpleName());
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * Sets the screen's layout; onCreate calls it right after super.onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A detail screen always gets the Up arrow; other screens get it only when
            // isParentReachable says so.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    public void onDelayedAdLoad() {
    }

    /**
     * -1 stands for "no colour".
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens at the end of their own onCreateOptionsMenu(Menu). The flag is not used.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // Adds the same entries as the one-argument override below, then lets the framework decide
        // whether the menu is shown.
        addNavigationEntries(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addNavigationEntries(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void addNavigationEntries(Menu menu) {
        // Detail screens get no entries. Example: names {"A","B","C"} on screen B adds items with
        // ids 0 and 2, so the gap keeps each id equal to its index in the array.
        if (isDetailActivity()) {
            return;
        }
        String[] names = getParentClassNamesArray();
        String ownName = getClass().getSimpleName();
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals(ownName)) {
                // The title comes from a string resource named after the class plus
                // _activity_title, looked up at run time; getIdentifier gives 0 when no such
                // resource exists.
                int titleId = getResources().getIdentifier(names[i] + "_activity_title", "string", getPackageName());
                menu.add(NAVIGATION_GROUP_ID, i, Menu.NONE, titleId);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                // Up returns to the first named screen by its full class name. CLEAR_TOP with
                // SINGLE_TOP reuses a running instance of it and drops the screens above it, and
                // this screen finishes too.
                Intent intent = new Intent().setClassName(this, getPackageName() + "." + getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        } else if (item.getGroupId() == NAVIGATION_GROUP_ID) {
            // The item id is the index the entry was added with, so it maps straight back to the
            // class name.
            String name = getParentClassNamesArray()[item.getItemId()];
            // This one class is not started as a screen; its own runIntent handles the tap.
            if (name.equals(Googleplay_1586373517_9168c57976.class.getSimpleName())) {
                new Googleplay_1586373517_9168c57976().runIntent(this);
            } else {
                Intent intent = new Intent().setClassName(this, getPackageName() + "." + name);
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one, and this screen stays in the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
            return true;
        }
        // Other items, and Up on a screen that is neither a detail screen nor has a reachable
        // parent, go to the framework.
        return super.onOptionsItemSelected(item);
    }
}
