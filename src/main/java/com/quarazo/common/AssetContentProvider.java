/*
 * Serves files packed in the app's assets through content URIs by opening them as asset file
 * descriptors; the other provider operations do nothing and return zero or null.
 */
package com.quarazo.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;

/**
 * Provides access to the assets in the apk to android components.
 */

public class AssetContentProvider extends ContentProvider
{
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0; //not implemented
    }

    @Override
    public String getType(Uri uri)
    {
        return null; //not implemented
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null; //not implemented
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null; //not implemented
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0; //not implemented
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
    {
        Context context = getContext();
        AssetManager assets = context.getAssets();
        String assetPath = uri.toString();
        assetPath = assetPath.substring(assetPath.indexOf('/', 10) + 1); // strip the scheme and authority
        AssetFileDescriptor fd = null;
        try {
            // The mode is ignored. openFd fails for assets stored compressed in the package; in
            // that case the stack trace is printed and null is returned.
            fd = assets.openFd(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fd;
    }
}
