/*
 * Shows no screen of its own: on creation it opens the subclass's first activity at once when
 * Permissions reports everything granted, or else asks for Permissions.permissions and opens it
 * once the answer arrives.
 */
package com.quarazo.common.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.quarazo.common.Permissions;

/**
 * The launcher: asks for the missing permissions, then opens the app's first screen.
 */
public abstract class SplashScreenActivity extends AppCompatActivity
{
    private static final int PERMISSION_REQUEST = 1;

    protected abstract Class<?> getFirstActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Permissions.hasPermissions(this))
            openFirstActivity();
        else
            ActivityCompat.requestPermissions(this, Permissions.permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's own request moves on; the grant results are not checked, so a denial
        // still opens the first activity.
        if (requestCode == PERMISSION_REQUEST)
            openFirstActivity();
    }

    private void openFirstActivity()
    {
        startActivity(new Intent(this, getFirstActivity()));
        // Finishing takes the launcher off the back stack.
        finish();
    }
}
