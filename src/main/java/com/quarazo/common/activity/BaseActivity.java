package com.quarazo.common.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.quarazo.common.Eeg;

/**
 * An activity showing the given layout; while one is in front, Eeg knows that the app is active.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    public BaseActivity(int layoutId)
    {
        super(layoutId);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Eeg.setAppIsActive(true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Eeg.setAppIsActive(false);
    }
}
