/*
 * Splash screen whose only change is opening MainActivity as the first activity.
 */
package com.quarazo.quarazo.activity;

public class SplashScreenActivity extends com.quarazo.common.activity.SplashScreenActivity {
    @Override
    protected Class<?> getFirstActivity() {
        return MainActivity.class;
    }
}
