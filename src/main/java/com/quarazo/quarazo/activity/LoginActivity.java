/*
 * Points the shared login flow at this app's main activity.
 */
package com.quarazo.quarazo.activity;

public class LoginActivity extends com.quarazo.common.activity.LoginActivity {

    @Override
    protected Class getMainActivityClass() {
        return MainActivity.class;
    }
}
