/*
 * Launches the app from its manifest launcher intent and follows each activity start in turn. Then
 * it prints the visible texts and renders the final screen to a PNG. Host.createProviders runs
 * before the first activity is built, and a pending permission request is granted once. After a
 * Headset is paired, the main looper is advanced alongside real sleeps, so work on other threads
 * can post back before the screen is captured.
 */
package com.quarazo.quarazo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import headset.Headset;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, from the manifest's launcher, with the headset stand-in paired,
 * then prints the texts of the screen and draws it into target/screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // A 400 by 900 dp display sets the size the decor view is laid out at, and so the bitmap's
        // size.
        RuntimeEnvironment.setQualifiers("w400dp-h900dp");
        Application app = RuntimeEnvironment.getApplication();
        Host.createProviders();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = follow(launch);

        // the user allows what the app asks for
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Pairing happens after permissions are granted and before the queued activity starts are
        // followed.
        Headset headset = Headset.pair(64, 48);

        // Every queued start is drained, intents without a component are skipped, and the last one
        // followed is the screen captured.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (next.getComponent() != null)
                activity = follow(next);

        // A hundred rounds of a real 50 ms sleep plus 50 ms of looper time give about five seconds
        // for other threads to post results.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        headset.stop();
    }

    /**
     * Loads the class named by the intent's component and runs it to resumed; the call throws if
     * the class is missing or is not an Activity.
     */
    private static Activity follow(Intent intent) throws Exception {
        System.out.println("Starting " + intent.getComponent().getClassName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Walks the view tree depth-first, and a view that is not VISIBLE ends the walk for its whole
     * subtree, so hidden children print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
