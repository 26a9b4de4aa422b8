/*
 * Shows the profile settings screen: it fills the name, email, gender, date of birth, height and
 * weight controls from the shared User.Instance, lets the date be picked in a popup dialog, and on
 * save writes every control back to User.Instance, saves it and pops the back stack. Between load
 * and save the date of birth lives in three int fields, and setDateOfBirth sets all three together
 * with the text. Height is stored as total inches but shown as a feet spinner plus an inches
 * spinner. Weight is stored as a spinner index offset by MIN_WEIGHT.
 */
package com.quarazo.common.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quarazo.common.R;
import com.quarazo.common.SpinnerEx;
import com.quarazo.common.User;

import java.util.Calendar;

public class SettingsProfileFragment extends Fragment
{
    /**
     * 121 entries; spinner index i stands for i + MIN_WEIGHT, so index 0 is 30 and index 120 is
     * 150.
     */
    private static final int NUM_WEIGHTS = 150 - 30 + 1; // 30-150
    private static final int MIN_WEIGHT =  30;
    /**
     * Four entries, index 0 for 3 feet through index 3 for 6 feet; inches have their own spinner
     * with twelve entries, 0 to 11.
     */
    private static final int NUM_FEET = 6 - 3 + 1; // 3'-6'
    private static final int MIN_FEET = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private TextView mEtName;
    private EditText mEtEmail;
    private RadioGroup mRgGender;
    private EditText mEtDateOfBirth;
    private SpinnerEx mCbHeightFeet;
    private SpinnerEx mCbHeightInch;
    private SpinnerEx mCbWeight;
    /**
     * Day, zero-based Calendar month and year of the chosen date; save reads a year of 0 as no
     * date set.
     */
    private int mDobDay;
    private int mDobMonth;
    private int mDobYear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings_profile, container, false);

        v.findViewById(R.id.btnBack).setOnClickListener(OnBackClick);

        mEtName = v.findViewById(R.id.etName);
        mEtEmail = v.findViewById(R.id.etEmail);
        mRgGender = v.findViewById(R.id.rgGender);
        mEtDateOfBirth = v.findViewById(R.id.etBirthday);
        mCbHeightFeet = v.findViewById(R.id.cbHeightFeet);
        mCbHeightInch = v.findViewById(R.id.cbHeightInch);
        mCbWeight = v.findViewById(R.id.cbWeight);

        // Each plural is picked by the value shown, so feet index 0 uses quantity 3 and gets the
        // matching singular or plural form.
        String[] feet = new String[NUM_FEET];
        String[] inch = new String[12];
        String[] weight = new String[NUM_WEIGHTS];
        for (int i = 0; i < feet.length; i++)
            feet[i] = getResources().getQuantityString(R.plurals.feet_number, i + MIN_FEET, i + MIN_FEET);
        for (int i = 0; i < inch.length; i++)
            inch[i] = getResources().getQuantityString(R.plurals.inches_number, i, i);
        for (int i = 0; i < weight.length; i++)
            weight[i] = getResources().getQuantityString(R.plurals.weight_number, i + MIN_WEIGHT, i + MIN_WEIGHT);

        setupSpinner(mCbHeightFeet, feet);
        setupSpinner(mCbHeightInch, inch);
        setupSpinner(mCbWeight, weight);

        mEtName.setText(User.Instance.Name);
        mEtEmail.setText(User.Instance.Email);
        // Gender -1 clears the group, 0 checks male, and any other value checks female.
        mRgGender.check(User.Instance.Gender == -1 ? -1 : User.Instance.Gender == 0 ? R.id.rbMale : R.id.rbFemale);
        // With no stored date the text is blank; save treats the date as unset while mDobYear is
        // 0.
        if (User.Instance.DateOfBirth == null)
        {
            mEtDateOfBirth.setText("");
            mDobMonth = 0;
        }
        else
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(User.Instance.DateOfBirth);
            // Calendar.MONTH is zero-based, which matches DatePicker and the +1 in setDateOfBirth.
            setDateOfBirth(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        }

        // Total inches are split into feet and inches, e.g. 70 gives 70/12 = 5 feet, index 5-3 =
        // 2, and 70%12 = 10 inches. The feet index is clamped to 0..3, so 90 inches selects 6
        // feet. For a non-negative height the remainder is always a valid 0-11 index.
        mCbHeightFeet.setSelection(Math.max(0, Math.min(NUM_FEET - 1, User.Instance.HeightInches / 12 - MIN_FEET)));
        mCbHeightInch.setSelection(User.Instance.HeightInches % 12);
        // Weight is clamped to the 30-150 range of the spinner; 72 kg selects index 42.
        mCbWeight.setSelection(Math.max(0, Math.min(NUM_WEIGHTS - 1, User.Instance.WeightKg - MIN_WEIGHT)));

        mEtDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                // A new dialog is built on each tap and opens at the date held in the fields.
                final Dialog dlg = new Dialog(getContext());
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(R.layout.popup_datepicker);
                DatePicker datePicker = dlg.findViewById(R.id.datepicker);
                datePicker.updateDate(mDobYear, mDobMonth, mDobDay);

                dlg.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Reads the picker from the dialog and stores the date through
                        // setDateOfBirth, so the fields and the text stay in step.
                        DatePicker datePicker = dlg.findViewById(R.id.datepicker);
                        setDateOfBirth(datePicker.getDayOfMonth(), datePicker.getMonth(), datePicker.getYear());
                        dlg.dismiss();
                    }
                });
                dlg.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Clearing zeroes the year, which save reads as no date of birth; the day
                        // is kept but not read.
                        mEtDateOfBirth.setText(null);
                        mDobMonth = 0;
                        mDobYear = 0;
                        dlg.dismiss();
                    }
                });

                dlg.show();
            }
        });

        v.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is copied back even if unchanged, so saving overwrites the whole
                // profile.
                User.Instance.Name = mEtName.getText().toString();
                User.Instance.Email = mEtEmail.getText().toString();
                int gid = mRgGender.getCheckedRadioButtonId();
                View sel = mRgGender.findViewById(gid);
                // Gender is stored as the checked button's child index, so the order of the radio
                // buttons in the layout must match the check in onCreateView (index 0 is male). It
                // is -1 when nothing is checked.
                int idx = mRgGender.indexOfChild(sel);
                User.Instance.Gender = gid == -1 ? -1 : idx;
                // A year of 0 means no date of birth has been set
                if (mDobYear == 0)
                    User.Instance.DateOfBirth = null;
                else
                {
                    Calendar cal = Calendar.getInstance();
                    // Only year, month and day are set; the time of day keeps the current clock
                    // time from getInstance.
                    cal.set(mDobYear, mDobMonth, mDobDay);
                    User.Instance.DateOfBirth = cal.getTime();
                }
                // Reverses the split in onCreateView: feet index 2 with 10 inches gives
                // (2+3)*12+10 = 70.
                User.Instance.HeightInches = (mCbHeightFeet.getSelectedItemPosition() + MIN_FEET) * 12 + mCbHeightInch.getSelectedItemPosition();
                User.Instance.WeightKg = mCbWeight.getSelectedItemPosition() + MIN_WEIGHT;
                // The user is saved before the fragment is popped.
                User.Instance.save(getContext());
                OnBackClick.onClick(v);
            }
        });

        return v;
    }

    /**
     * Stores the date and shows it as day/month/year with a one-based month, e.g. (5, 0, 1990)
     * shows 05/01/1990.
     */
    public void setDateOfBirth(int day, int month, int year)
    {
        mDobDay = day;
        mDobMonth = month;
        mDobYear = year;
        mEtDateOfBirth.setText(String.format("%02d/%02d/%04d", day, month + 1, year));
    }

    /**
     * Each time the drop-down closes, the adapter is replaced by a new one over the same items.
     * The selected position is read first and put back, so the change of adapter does not move the
     * selection.
     */
    private void setupSpinner(final SpinnerEx spinner, final String[] items)
    {
        spinner.setAdapter(new SpinnerAdapter(getContext(), items));
        spinner.setSpinnerEventsListener(new SpinnerEx.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() { }
            @Override
            public void onSpinnerClosed() {
                int oldSelected = spinner.getSelectedItemPosition();
                spinner.setAdapter(new SpinnerAdapter(getContext(), items));
                spinner.setSelection(oldSelected);
            }
        });
    }

    /**
     * Pops this fragment off the activity's back stack; used by the back button and after save.
     */
    private View.OnClickListener OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Uses spinner_single for the closed spinner and picks a separate drop-down row layout for the
     * first, last and middle entries.
     */
    private class SpinnerAdapter extends ArrayAdapter<String>
    {
        private final String[] mItems;

        public SpinnerAdapter(Context context, String[] items) {
            super(context, R.layout.spinner_single, items);
            mItems = items;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // A list with one item gets the first-row layout, since position 0 is tested before
            // the last.
            int resid = (position == 0) ? R.layout.spinner_dropdown_first : (position == mItems.length - 1) ? R.layout.spinner_dropdown_last : R.layout.spinner_dropdown;
            // Inflates a fresh row on each call; the row layout must hold a TextView with id text.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(resid, parent, false);

            TextView tv = view.findViewById(R.id.text);
            tv.setText(mItems[position]);
            return view;
        }
    }
}
