/*
 * Inflates the log-out confirmation: Back pops this fragment off the activity's back stack, and
 * Log Out removes the stored user through User.Instance and then restarts the app at the activity
 * its launcher intent names.
 */
package com.quarazo.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quarazo.common.R;
import com.quarazo.common.User;

/**
 * Confirms the log out: the user is removed and the app starts again from its launcher.
 */
public class SettingsLogoutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_logout, container, false);

        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to whatever screen was shown before this fragment was added.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        view.findViewById(R.id.btnLogOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                User.Instance.remove(context);
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // CLEAR_TASK together with NEW_TASK ends every activity of the current task, this
                // one included, so Back cannot return to screens opened while logged in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        return view;
    }
}
