/*
 * Holds the current user's profile in one shared static instance and persists it to default shared
 * preferences under fixed keys. load fills the fields from preferences, save writes them back, and
 * remove clears both the keys and the instance. Because load treats the presence of the id key as
 * "logged in", any save, even one with an empty Id, makes the next load report a logged-in user.
 * The avatar helpers build a per-user file name from Id and load or invalidate that file through
 * Picasso.
 */
package com.quarazo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Date;

public class User
{
    /**
     * Replaced by remove, so code that keeps its own reference to the old instance still sees the
     * old data.
     */
    public static User Instance = new User();

    public boolean IsLoggedIn = false;
    public String Id = "";
	public String Email = "";
    public String Name = null;
    /**
     * Only set by load when the stored name is blank, and returned by getName in place of a null
     * Name.
     */
    private String defaultName = "";
    public int Gender = -1;
    public Date DateOfBirth = null;
    public int HeightInches = 0;
    public int WeightKg = 0;

    public int MentalFatigue;
    public int MyndLevel;

    private static final String LOGGED_IN_USER_ID = "logged-in-user-id";
    private static final String LOGGED_IN_USER_EMAIL = "logged-in-user-email";
    private static final String LOGGED_IN_USER_NAME = "logged-in-user-name";
    private static final String LOGGED_IN_USER_GENDER = "logged-in-user-gender";
    private static final String LOGGED_IN_USER_DOB = "logged-in-user-dob";
    private static final String LOGGED_IN_USER_HEIGHT = "logged-in-user-height";
    private static final String LOGGED_IN_USER_WEIGHT = "logged-in-user-weight";

    public void load(Context context)
    {
        final SharedPreferences ls = PreferenceManager.getDefaultSharedPreferences(context);
        // The id key alone decides the logged-in state. When it is absent the other fields keep
        // whatever values they already had.
        IsLoggedIn = ls.contains(LOGGED_IN_USER_ID);

        if (IsLoggedIn)
        {
            Id = ls.getString(LOGGED_IN_USER_ID, "");
            Email = ls.getString(LOGGED_IN_USER_EMAIL, "");
            Name = ls.getString(LOGGED_IN_USER_NAME, "");
            Gender = ls.getInt(LOGGED_IN_USER_GENDER, -1);
            // The date is stored as epoch milliseconds. Checking contains first keeps a missing
            // key as null rather than turning it into the epoch.
            DateOfBirth = ls.contains(LOGGED_IN_USER_DOB) ? new Date(ls.getLong(LOGGED_IN_USER_DOB, 0)) : null;
            HeightInches = ls.getInt(LOGGED_IN_USER_HEIGHT, 0);
            WeightKg = ls.getInt(LOGGED_IN_USER_WEIGHT, 0);
        }

        // A blank stored name is normalised to null, so getName falls back to the localized
        // default name.
        if (DroidUtils.isNullOrBlank(Name))
        {
            Name = null;
            defaultName = context.getString(R.string.default_user_name);
        }
    }

    public void save(Context context)
    {
        // A null Name passed to putString removes that key, which load then reads back as "" and
        // turns into null again.
        final SharedPreferences.Editor ls = PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(LOGGED_IN_USER_ID, Id)
            .putString(LOGGED_IN_USER_EMAIL, Email)
            .putString(LOGGED_IN_USER_NAME, Name)
            .putInt(LOGGED_IN_USER_GENDER, Gender)
            .putInt(LOGGED_IN_USER_HEIGHT, HeightInches)
            .putInt(LOGGED_IN_USER_WEIGHT, WeightKg);

        // Removing the key when there is no date keeps load's contains check in step with a null
        // DateOfBirth.
        if (DateOfBirth == null)
            ls.remove(LOGGED_IN_USER_DOB);
        else
            ls.putLong(LOGGED_IN_USER_DOB, DateOfBirth.getTime());

        ls.apply();
    }

    public void remove(Context context)
    {
        // The fresh instance has IsLoggedIn false and empty fields. Callers must read
        // User.Instance again afterwards.
        Instance = new User();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove(LOGGED_IN_USER_ID)
            .remove(LOGGED_IN_USER_EMAIL)
            .remove(LOGGED_IN_USER_NAME)
            .remove(LOGGED_IN_USER_GENDER)
            .remove(LOGGED_IN_USER_DOB)
            .remove(LOGGED_IN_USER_HEIGHT)
            .remove(LOGGED_IN_USER_WEIGHT)
            .apply();
    }

    public String getAvatarFileName()
    {
        // For example, Id "42" gives "42_avatar", and an empty Id gives just "_avatar".
        return Id + "_avatar";
    }

    public String getName()
    {
        return Name == null ? defaultName : Name;
    }

    /**
     * Any exception thrown while building or starting the Picasso request is caught and ignored.
     */
    public void loadAvatar(Context context, ImageView imageView)
    {
        try
        {
            // avatar size can depend on width of parent, so get image view size at runtime
            Picasso.get()
                .load(getAvatarFile(context))
                .error(R.drawable.ic_user)
                .resize(imageView.getWidth(), imageView.getHeight())
                .centerCrop()
                .noPlaceholder()
                .noFade()
                .onlyScaleDown()
                .into(imageView);
        }
        catch (Exception ignore) {}
    }

    /**
     * Same request as the ImageView overload, but with an explicit size, delivered to a Picasso
     * Target instead of a view.
     */
    public void loadAvatar(Context context, int width, int height, Target target)
    {
        try
        {
            Picasso.get()
                .load(getAvatarFile(context))
                .error(R.drawable.ic_user)
                .resize(width, height)
                .centerCrop()
                .noPlaceholder()
                .noFade()
                .onlyScaleDown()
                .into(target);
        }
        catch (Exception ignore) {}
    }

    public File getAvatarFile(Context context)
    {
        // Resolves to the avatar name inside the app's private files directory, for example
        // files/42_avatar.
        return new File(context.getFilesDir() + "/" + getAvatarFileName());
    }

    public void invalidateAvatar(Context context)
    {
        // Clears Picasso's cached copy so the next loadAvatar reads the file again after it has
        // been replaced.
        Picasso.get().invalidate(getAvatarFile(context));
    }
}
