/*
 * Checks whether every permission in the shared permissions array, by default only
 * BLUETOOTH_CONNECT, has been granted to the app.
 */
package com.quarazo.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

public class Permissions {

    //****************************************** Public fields ***********************************************************

    public static String[] permissions =
        { Manifest.permission.BLUETOOTH_CONNECT };

    //****************************************** Public static methods ***************************************************

    public static boolean hasPermissions(@Nullable Context context) {

        // A null context, a null array or an empty array all give true; the first permission not
        // granted returns false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

}
