/*
 * Edits the user's login e-mail beside two password fields. A text watcher on both password fields
 * shows a mismatch label while they differ. Save is refused with focus moved to the second field
 * while they differ. Otherwise Save writes the e-mail to User.Instance, saves it and pops back.
 */
package com.quarazo.common.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.quarazo.common.R;
import com.quarazo.common.User;

public class SettingsLoginFragment extends Fragment {

    private EditText mEtEmail;
    private EditText mEtPassword1;
    private EditText mEtPassword2;
    private View mTvPasswordsMismatch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_login, container, false);

        view.findViewById(R.id.btnBack).setOnClickListener(OnBackClick);

        mEtEmail = view.findViewById(R.id.etEmail);
        mEtPassword1 = view.findViewById(R.id.etPassword1);
        mEtPassword2 = view.findViewById(R.id.etPassword2);
        mTvPasswordsMismatch = view.findViewById(R.id.tvPasswordsMismatch);

        // Both password fields start empty, which counts as matching, so the mismatch label starts
        // hidden.
        mEtEmail.setText(User.Instance.Email);
        mEtPassword1.setText("");
        mEtPassword2.setText("");
        mTvPasswordsMismatch.setVisibility(View.GONE);

        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a mismatch nothing is saved and the screen stays open.
                if (!validatePasswords()) {
                    mEtPassword2.requestFocus();
                    return;
                }

                User.Instance.Email = mEtEmail.getText().toString();
                User.Instance.save(getContext());
                // Reuses the back handler so a successful save leaves the screen the same way Back
                // does.
                OnBackClick.onClick(v);
            }
        });

        TextWatcher watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on each edit of either field, so the label tracks the current pair.
                mTvPasswordsMismatch.setVisibility(validatePasswords() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        mEtPassword1.addTextChangedListener(watcher);
        mEtPassword2.addTextChangedListener(watcher);

        return view;
    }

    /**
     * && binds tighter than ||, so this is true when both are empty or both are equal. For example
     * "abc" and "ab" fail, while "" and "" pass.
     */
    private boolean validatePasswords() {
        String password1 = mEtPassword1.getText().toString();
        String password2 = mEtPassword2.getText().toString();
        return password1.isEmpty() && password2.isEmpty() || password1.equals(password2);
    }

    /**
     * A field initialiser, so it exists before onCreateView wires it to Back and Save.
     */
    private View.OnClickListener OnBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

}
