/*
 * Checks navigation between the screens under Robolectric. It covers which activity is the
 * launcher, how options-menu entries and Up start other screens and with which flags, and the
 * store entry's fallback to a web link. It also checks service binding across stop and restart,
 * and the bitmap format set by the app's Glide module. Menus are read from the shadow after idling
 * the main looper, and entries are found by title. install() registers an activity that takes VIEW
 * for one scheme, so intent resolution can find it.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The navigation entries of the options menu, Up, the Google Play entry, and the app's Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static final String PKG = "com.vellerio.saydmutawliyousefmp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aScreenLeftBeforeItsServicesConnectUnbindsThemAndBindsAgainOnReturn() {
        // The services never answer, so each bind stays pending.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        // Both services are declared unbindable, so no connection ever arrives and each bind stays
        // pending.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Class<?>[] screens = {Audio126242.class, Podcast32546.class, Podcast32546_Episode.class};
        for (Class<?> type : screens) {
            // asSubclass turns the Class<?> into the Class<? extends Activity> that buildActivity
            // needs.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup();
            // The count after setup is how many binds the screen makes; a restart must bring back
            // the same count.
            int binds = shadowOf(app).getBoundServiceConnections().size();
            assertTrue(type.getSimpleName(), binds > 0);
            // Stopping before any connection arrives must still unbind the pending connections,
            // leaving zero.
            screen.pause().stop();
            assertEquals(type.getSimpleName(), 0, shadowOf(app).getBoundServiceConnections().size());
            screen.restart();
            assertEquals(type.getSimpleName(), binds, shadowOf(app).getBoundServiceConnections().size());
            // Destroyed so the next screen in the loop starts from no bindings.
            screen.pause().stop().destroy();
        }
    }

    private static Menu menuOf(Activity screen) {
        // Idle first so the invalidated menu has been built before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the item's CharSequence title.
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        // The message lists the titles the menu does hold.
        throw new AssertionError("no menu entry " + title + " in " + titles(menu));
    }

    private static boolean showsUp(AppCompatActivity screen) {
        // Up shows only while DISPLAY_HOME_AS_UP is set.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private void install(String name, String scheme) {
        // The component is made up from the given name; only its intent filter matters for
        // resolution.
        ComponentName app = new ComponentName(name, name + ".Main");
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void theLauncherIsTheAudioScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(Audio126242.class.getName(), app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
    }

    @Test
    public void googlePlayEntryOpensStoreElseWebPage() throws Exception {
        Html41630 screen = Robolectric.buildActivity(Html41630.class).setup().get();
        MenuItem entry = item(menuOf(screen), "Google Play");
        // Nothing takes market: or http yet, so with checkActivities on, the entry falls through
        // to a toast.
        shadowOf(app).checkActivities(true);

        screen.onOptionsItemSelected(entry);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("No app found to open the store link", ShadowToast.getTextOfLatestToast());

        // With only a browser, the entry opens the store's web address for this package.
        install("browser", "http");
        screen.onOptionsItemSelected(entry);
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG, web.getDataString());

        // Once something takes market:, the entry prefers the store link even though the browser
        // is still installed.
        install("store", "market");
        screen.onOptionsItemSelected(entry);
        assertEquals("market://details?id=" + PKG, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuOpensTheOtherScreensAndUpOpensTheFirst() {
        Html41630 html = Robolectric.buildActivity(Html41630.class).setup().get();
        Menu menu = menuOf(html);
        // A screen does not list itself: About leads to this HTML screen.
        assertFalse(titles(menu).contains("About"));
        assertTrue(showsUp(html));

        html.onOptionsItemSelected(item(menu, "Podcast"));
        Intent podcast = shadowOf(html).getNextStartedActivity();
        assertEquals(PKG + ".Podcast32546", podcast.getComponent().getClassName());
        // REORDER_TO_FRONT brings an existing Podcast screen forward instead of stacking a new
        // one.
        assertTrue((podcast.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        assertTrue(html.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(html).getNextStartedActivity();
        assertEquals(PKG + ".Audio126242", up.getComponent().getClassName());
        // Up sets exactly CLEAR_TOP and SINGLE_TOP, so the audio screen already in the task is
        // reused and the screens above it are closed; the HTML screen also finishes itself.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        assertTrue(html.isFinishing());

        // The first screen, where Up leads, has no Up of its own and offers the others.
        new ServiceHost().bindable(AudioCacheService.class, AudioService.class);
        // Built with the Up intent, as Android would deliver it to the audio screen.
        Audio126242 audio = Robolectric.buildActivity(Audio126242.class, up).setup().get();
        Menu audioMenu = menuOf(audio);
        assertFalse(showsUp(audio));
        assertFalse(titles(audioMenu).contains("Audio"));
        audio.onOptionsItemSelected(item(audioMenu, "About"));
        assertEquals(PKG + ".Html41630", shadowOf(audio).getNextStartedActivity().getComponent().getClassName());
        // On the first screen, home starts nothing and leaves the screen open.
        audio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(audio).getNextStartedActivity());
        assertFalse(audio.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void glideDecodesWithTheAppModulesFormat() throws Exception {
        // An opaque JPEG: Glide's own default would decode it as RGB_565.
        File jpeg = new File(app.getCacheDir(), "opaque.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A JPEG has no alpha, so this file is opaque.
            Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final Bitmap[] decoded = new Bitmap[1];
        // A fixed 16x16 target, so Glide does not wait for a view to report its size.
        Glide.with(app).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(16, 16) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Glide decodes off the main thread and delivers on it, so the loop idles the looper up to
        // 500 times, 10 ms apart, about 5 s at most.
        for (int i = 0; i < 500 && decoded[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(decoded[0]);
        // ARGB_8888 rather than RGB_565 shows that the app module's decode format was applied.
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
