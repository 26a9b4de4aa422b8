package com.quarazo.quarazo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.quarazo.quarazo.activity.MainActivity;
import com.quarazo.quarazo.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        Host.createProviders();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Shadows.shadowOf(splash.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{0});
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(main.findViewById(R.id.rvSessionHistory));
    }
}
