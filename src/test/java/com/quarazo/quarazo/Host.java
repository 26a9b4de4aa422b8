package com.quarazo.quarazo;

import android.Manifest;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarazo.common.User;
import com.quarazo.quarazo.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out (Android creates the manifest's content providers),
 * and the app's start as the tests use it.
 */
public class Host {
    @SuppressWarnings("unchecked")
    public static void createProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo info : providers)
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
    }

    /** Opens MainActivity as the launcher does once the user has allowed what it asks for. */
    public static MainActivity startMain() throws Exception {
        return startMainController().get();
    }

    public static ActivityController<MainActivity> startMainController() throws Exception {
        resetAppCaches();
        User.Instance = new User();
        createProviders();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_MEDIA_VIDEO);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock stepping by step, until the condition holds (10 s at most). */
    public static void runUntil(Duration step, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    /** Opens the tab as a device on an older Android version would; returns what it asked for. */
    public static ShadowActivity.PermissionsRequest openTabOnSdk(MainActivity main, int tab, int sdk) {
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
        return shadowOf(main).getLastRequestedPermission();
    }

    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * Forgets the app's cached sessions, tools and videos, which outlive a test's files, and
     * JobIntentService's enqueuers, which hold the JobScheduler of an earlier test.
     */
    public static void resetAppCaches() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        for (String name : new String[] { "mSessions", "mSessionsById", "mMyndTools" })
            clear(com.quarazo.common.App.class, name);
        clear(App.class, "mVideos");
        clear(App.class, "mVideosByUri");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
