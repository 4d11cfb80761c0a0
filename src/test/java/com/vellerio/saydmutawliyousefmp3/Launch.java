/*
 * Starts whichever activity the manifest marks MAIN/LAUNCHER, as Android would, with a ServiceHost
 * set up so that AudioCacheService and AudioService can be bound. It then prints the visible texts
 * and renders the window to target/launch.png. NATIVE graphics mode makes draw and the PNG
 * compression produce real pixels. It asserts nothing and fails only if the launch or the file
 * write throws.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does the host's part, as Android would. It starts the activity that the manifest names as
 * MAIN/LAUNCHER, prints the texts the screen shows and saves a picture of the window as target/launch.png.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The class name is set explicitly so the activity receives an intent naming itself, as
        // one from a launcher would.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The class is loaded from the resolved name, so the launch follows the manifest rather
        // than a fixed class.
        Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // Created before the activity so it is in place when the screen binds while starting.
        ServiceHost host = new ServiceHost().bindable(AudioCacheService.class, AudioService.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        host.run();
        System.out.println("Screen: " + launcher.activityInfo.name);
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Measures and lays out at a fixed 480x800 to match the bitmap; without these two steps
        // the views would have zero size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launch.png");
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
