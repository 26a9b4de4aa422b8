/*
 * Extends the AppCompat spinner to tell a listener when its dropdown opens, on the click that
 * shows it, and when it closes, on the first time the spinner's window gets focus back after that
 * click.
 */
package com.quarazo.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A Spinner that reports when its dropdown opens and when it closes again (the spinner's window
 * gets its focus back).
 */
public class SpinnerEx extends AppCompatSpinner
{
    public interface OnSpinnerEventsListener
    {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private OnSpinnerEventsListener mListener;
    /**
     * Set by a click and cleared on the next window focus gain, so each open gives at most one
     * close event, and focus gains without a click give none.
     */
    private boolean mOpened;

    public SpinnerEx(Context context)
    {
        super(context);
    }

    public SpinnerEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SpinnerEx(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener)
    {
        mListener = listener;
    }

    @Override
    public boolean performClick()
    {
        mOpened = true;
        if (mListener != null)
            mListener.onSpinnerOpened();
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mOpened && hasWindowFocus)
        {
            mOpened = false;
            if (mListener != null)
                mListener.onSpinnerClosed();
        }
    }
}
