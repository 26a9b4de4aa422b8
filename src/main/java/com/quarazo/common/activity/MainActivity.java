/*
 * Hosts the bottom-navigation tabs, shows EEG signal quality, and queues uploads of session files
 * whenever the network state changes. navigateTo swaps the tab fragment under a single root
 * back-stack entry, so Back either pops work opened inside a tab, returns to Home, or finishes the
 * activity on Home. A custom FragmentFactory lets HomeFragment be rebuilt with this activity and
 * its image loaders after a state restore. The network receiver and the Eeg sink are registered in
 * onResume and released in onPause. Subclasses can change the tab fragments and per-session-type
 * loaders by overriding the protected factory methods.
 */
package com.quarazo.common.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarazo.common.Eeg;
import com.quarazo.common.ImageLoaderMyndTool;
import com.quarazo.common.R;
import com.quarazo.common.Session;
import com.quarazo.common.UploadService;
import com.quarazo.common.ViewLoaderMyndTool;
import com.quarazo.common.fragment.HomeFragment;
import com.quarazo.common.fragment.MyndToolsFragment;
import com.quarazo.common.fragment.SessionHistoryFragment;
import com.quarazo.common.fragment.SettingsFragment;

public class MainActivity extends BaseActivity implements Eeg.EegSink
{
    /**
     * Read by onBackPressed to decide between finishing the activity and returning to the Home
     * tab.
     */
    private boolean mIsOnHome = true;
    private ConstraintLayout mContainer;
    private ImageView mIvSignalStatus;
    /**
     * Each tab switch pops to this entry inclusively and adds it again, so only one tab-level
     * entry is ever on the stack.
     */
    private static final String BACK_STACK_ROOT_TAG = "root_fragment";

    public MainActivity()
    {
        super(R.layout.activity_main);
    }

    private void navigateTo(int id)
    {
        mIsOnHome = id == R.id.btnNavHome;
        Fragment frag = getFragmentForTab(id);

        // Ids that getFragmentForTab does not recognise fall back to Home. mIsOnHome stays false
        // in that case, so Back then goes to the Home tab.
        if (frag == null)
            frag = new HomeFragment(this, getImageLoaders());

        // Popping first discards fragments pushed inside the previous tab. After the commit, the
        // back stack count is exactly one until something else is pushed.
        getSupportFragmentManager().popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, frag)
                .addToBackStack(BACK_STACK_ROOT_TAG)
                .commit();
    }

    protected Fragment getFragmentForTab(int id)
    {
        Fragment frag = null;
        if (id == R.id.btnNavHome)
            frag = new HomeFragment(this, getImageLoaders());
        else
        {
            if (id == R.id.btnNavMyndTools)
                frag = new MyndToolsFragment();
            else
            {
                if (id == R.id.btnNavSettings)
                    frag = new SettingsFragment();
            }
        }

        return frag;
    }

    /**
     * Keyed by session type. Home looks up the loader for each session's type, with only
     * SESSION_MYND_TOOL registered here.
     */
    protected SparseArray<HomeFragment.SessionHistoryImageLoader> getImageLoaders()
    {
        final SparseArray<HomeFragment.SessionHistoryImageLoader> sessionHistoryImageLoaders = new SparseArray<>();
        sessionHistoryImageLoaders.append(Session.SESSION_MYND_TOOL, new ImageLoaderMyndTool());
        return sessionHistoryImageLoaders;
    }

    /**
     * Passed to each SessionHistoryFragment created by createSessionHistoryFragment, keyed the
     * same way as the image loaders.
     */
    protected SparseArray<SessionHistoryFragment.ViewLoader> getViewLoaders()
    {
        final SparseArray<SessionHistoryFragment.ViewLoader> sessionHistoryFragmentViewLoaders = new SparseArray<>();
        sessionHistoryFragmentViewLoaders.append(Session.SESSION_MYND_TOOL, new ViewLoaderMyndTool());
        return sessionHistoryFragmentViewLoaders;
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mNavButtonClick = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(@NonNull final MenuItem item)
        {
            navigateTo(item.getItemId());
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Fragments restored from a saved state are built here; HomeFragment needs this activity
        // and its image loaders, which the default factory cannot give
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory()
        {
            @NonNull
            @Override
            public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className)
            {
                if (className.equals(HomeFragment.class.getName()))
                    return new HomeFragment(MainActivity.this, getImageLoaders());
                return super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);
        BottomNavigationView nav = findViewById(R.id.bottom_navigation);
        nav.setOnNavigationItemSelectedListener(mNavButtonClick);
        mContainer = findViewById(R.id.container);
        mIvSignalStatus = findViewById(R.id.ivSignalStatus);
        // Always opens on Home, which also sets mIsOnHome to true.
        navigateTo(R.id.btnNavHome);

        Eeg.canStart();
    }

    // receiver for listening to network state changes, so we can trigger a sync
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // request an upload for every session file not yet uploaded
            for (String fileName : context.getFilesDir().list())
                if (fileName.endsWith(".session"))
                    if (!fileName.endsWith(".uploaded.session"))
                        UploadService.uploadFile(context, fileName);
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();

        // connect to network state changes
        IntentFilter filter = new IntentFilter();
        // Either a connectivity change or a Wi-Fi state change triggers a scan of the files
        // directory and queues an upload for each pending session file.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered only while the activity is resumed. onPause unregisters it, so each resume
        // needs this matching registration.
        registerReceiver(mNetworkReceiver, filter);

        Eeg.register(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // disconnect from network state changes
        unregisterReceiver(mNetworkReceiver);

        Eeg.unregister(this);
    }

    @Override
    public void onBackPressed()
    {
        // A count above one means a fragment was pushed inside the current tab, so the normal back
        // pop applies.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            super.onBackPressed();
        else
        {
            if (mIsOnHome)
                finish();
            else
                findViewById(R.id.btnNavHome).performClick();
        }
    }

    @Override
    public void onEegQuality(final int quality)
    {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts the call,
        // so the view is only touched from the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The quality value picks the level of the status drawable, such as a level-list
                // with one image per quality range.
                mIvSignalStatus.setImageLevel(quality);
            }
        });
    }

    @Override
    public void onEegData(int attention, int meditation, int signal, int delta, int theta, int lowAlpha, int highAlpha, int lowBeta, int highBeta, int lowGamma, int middleGamma)
    {

    }

    @Override
    public void onEegRawData(int rawValue)
    {

    }

    @Override
    public void onBlink(int strength)
    {

    }

    public Fragment createSessionHistoryFragment(long sessionID)
    {
        // The session id and this activity's view loaders are set on a fresh fragment before it is
        // returned for the caller to show.
        return SessionHistoryFragment.setupNewInstance(new SessionHistoryFragment(), sessionID, getViewLoaders());
    }

    public void moveSignalStatus(final boolean isForCard)
    {
    }


}
