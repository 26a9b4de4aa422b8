package com.quarazo.quarazo;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;


import androidx.core.app.JobIntentService;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers.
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
