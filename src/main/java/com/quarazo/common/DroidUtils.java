/*
 * Static Android helpers that resize and tint the compound drawables of buttons and text views,
 * render a drawable into a bitmap, test strings for blankness and share a file through the system
 * chooser. Each method works on its own and keeps no state between calls.
 */
package com.quarazo.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;

public final class DroidUtils
{
    /**
     * Resizes each non-null compound drawable relative to the button and skips drawables with no
     * intrinsic size. The button must already be laid out: a width or height of zero gives a zoom
     * of zero and a drawable of zero size.
     */
    public static void scaleButtonDrawables(Button button, double scale) {
        Drawable[] drawables = button.getCompoundDrawables();
        for (int i = 0; i < drawables.length; ++i) {
            if (drawables[i] == null)
                continue;
            int originalIntrinsicWidth = drawables[i].getIntrinsicWidth();
            int originalIntrinsicHeight = drawables[i].getIntrinsicHeight();
            if (originalIntrinsicWidth <= 0 || originalIntrinsicHeight <= 0)
                continue;
            // Indexes 0 and 2 are the left and right drawables and scale with the button's height;
            // 1 and 3, top and bottom, scale with its width. Example: height 100, scale 0.5 and an
            // intrinsic size of 40x40 give a zoom of 1.25 and a 50x50 drawable.
            float fitZoom = (0 == i || 2 == i) ? (float) (button.getHeight() * scale) / originalIntrinsicHeight : (float) (button.getWidth() * scale) / originalIntrinsicWidth;
            Rect bounds = drawables[i].getBounds();
            int newIntrinsicWidth = (int)(originalIntrinsicWidth * fitZoom);
            int newIntrinsicHeight = (int)(originalIntrinsicHeight * fitZoom);
            // Moves the origin by half the change in size so the drawable grows around its old
            // centre. In the example, left moves by (40 - 50) * 0.5 = -5.
            bounds.left += (int) ((originalIntrinsicWidth - newIntrinsicWidth) * 0.5);
            bounds.top += (int) ((originalIntrinsicHeight - newIntrinsicHeight) * 0.5);
            bounds.right = bounds.left + newIntrinsicWidth;
            bounds.bottom = bounds.top + newIntrinsicHeight;
            drawables[i].setBounds(bounds);
        }
    }

    /**
     * The int goes straight to setTint, which treats it as a color value. Callers must use the
     * returned wrapper from then on.
     */
    public static Drawable Tint(Drawable drawable, int colorResId)
    {
        final Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable, colorResId);
        wrapDrawable.invalidateSelf();
        return wrapDrawable;
    }
    public static Drawable Tint(Drawable drawable, ColorStateList colors)
    {
        final Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapDrawable, colors);
        return wrapDrawable;
    }
    /**
     * Replaces one of the four compound drawables (0 left, 1 top, 2 right, 3 bottom) with its
     * tinted wrapper and puts the other three back as they were. setCompoundDrawables uses each
     * drawable's bounds as already set.
     */
    public static void TintCompound(TextView view, int compoundIndex, int colorResId){
        Drawable wrapped = Tint(view.getCompoundDrawables()[compoundIndex], colorResId);
        view.setCompoundDrawables(0==compoundIndex?wrapped:view.getCompoundDrawables()[0],
                1==compoundIndex?wrapped:view.getCompoundDrawables()[1],
                2==compoundIndex?wrapped:view.getCompoundDrawables()[2],
                3==compoundIndex?wrapped:view.getCompoundDrawables()[3]);
    }

    public static void TintCompound(TextView view, int compoundIndex, ColorStateList colors){
        Drawable wrapped = Tint(view.getCompoundDrawables()[compoundIndex], colors);
        view.setCompoundDrawables(0==compoundIndex?wrapped:view.getCompoundDrawables()[0],
                1==compoundIndex?wrapped:view.getCompoundDrawables()[1],
                2==compoundIndex?wrapped:view.getCompoundDrawables()[2],
                3==compoundIndex?wrapped:view.getCompoundDrawables()[3]);
    }

    /**
     * True for null, empty or whitespace-only text, because trim removes every character up to and
     * including the space.
     */
    public static boolean isNullOrBlank(String string){
        return string==null || string.trim().length()==0;
    }

    /**
     * Uses the drawable's own intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        return drawableToBitmap(drawable, 0, 0);
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {

        // Returns an existing bitmap as it is, so the requested width and height have no effect
        // for bitmap drawables.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null)
                return bitmapDrawable.getBitmap();
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as plain colors, get a 1x1 bitmap whatever size
        // was requested.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        else
        {
            if (width<=0)
                width = drawable.getIntrinsicWidth();
            if (height<=0)
                height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }


        Canvas canvas = new Canvas(bitmap);
        // Sets the drawable's bounds to fill the bitmap, and those bounds stay on the drawable
        // after the call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void shareFile(Context appcontext, File file, String mime, String text)
    {
        // If the file does not exist, nothing is shared and the caller gets no feedback.
        if(file.exists()) {
            // The authority is the package name plus .fileprovider. It must match a FileProvider
            // declared for the app, and the file must sit in a path that provider shares, or
            // getUriForFile throws IllegalArgumentException.
            Uri fileUri = FileProvider.getUriForFile(appcontext,appcontext.getPackageName()+".fileprovider",file);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(mime);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, text);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            appcontext.startActivity(Intent.createChooser(sendIntent, appcontext.getString(R.string.share_file)));
        }
    }


}
