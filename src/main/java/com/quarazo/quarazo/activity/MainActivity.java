/*
 * Extends the shared main activity with one app-specific tab and adds this app's loaders for
 * SESSION_MYND_PLAY sessions. Each loader getter starts from the base class's map and adds one
 * entry, so entries for other session types stay in place.
 */
package com.quarazo.quarazo.activity;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.quarazo.common.Session;
import com.quarazo.common.fragment.HomeFragment;
import com.quarazo.common.fragment.SessionHistoryFragment;
import com.quarazo.quarazo.ImageLoaderQuaraZo;
import com.quarazo.quarazo.R;
import com.quarazo.quarazo.ViewLoaderQuaraZo;
import com.quarazo.quarazo.fragment.QuaraZoFragment;

public class MainActivity extends com.quarazo.common.activity.MainActivity {

    @Override
    protected Fragment getFragmentForTab(int itemId) {
        // Only the QuaraZo tab is built here; every other id falls through to the base class.
        if (itemId == R.id.btnNavQuaraZo) {
            return new QuaraZoFragment();
        } else {
            return super.getFragmentForTab(itemId);
        }
    }
    /**
     * Returns the base image loader map with this app's loader keyed by SESSION_MYND_PLAY.
     */
    @Override
    protected SparseArray<HomeFragment.SessionHistoryImageLoader> getImageLoaders() {
        SparseArray<HomeFragment.SessionHistoryImageLoader> imageLoaders = super.getImageLoaders();
        // SparseArray.append replaces any existing value for this key, so a base loader for this
        // session type is overridden.
        imageLoaders.append(Session.SESSION_MYND_PLAY, new ImageLoaderQuaraZo());
        return imageLoaders;
    }

    /**
     * Same pattern for the session history view loaders.
     */
    @Override
    protected SparseArray<SessionHistoryFragment.ViewLoader> getViewLoaders() {
        SparseArray<SessionHistoryFragment.ViewLoader> viewLoaders = super.getViewLoaders();
        viewLoaders.append(Session.SESSION_MYND_PLAY, new ViewLoaderQuaraZo());
        return viewLoaders;
    }
}
