package com.quarazo.quarazo.activity;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;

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
    @Override
    protected SparseArray<HomeFragment.SessionHistoryImageLoader> getImageLoaders() {
        SparseArray<HomeFragment.SessionHistoryImageLoader> imageLoaders = super.getImageLoaders();
        // 5 is the session type key for QuaraZo sessions
        imageLoaders.append(5, new ImageLoaderQuaraZo());
        return imageLoaders;
    }

    @Override
    protected SparseArray<SessionHistoryFragment.ViewLoader> getViewLoaders() {
        SparseArray<SessionHistoryFragment.ViewLoader> viewLoaders = super.getViewLoaders();
        // 5 is the session type key for QuaraZo sessions
        viewLoaders.append(5, new ViewLoaderQuaraZo());
        return viewLoaders;
    }
}
