/*
 * Entry screen that sends a logged-in user straight to the main activity and otherwise offers
 * sign-up and sign-in buttons. onCreate loads the stored user first, and because IsLoggedIn is
 * then set to true it always goes to goToMainActivity without animation. The sign-in handler
 * stores the trimmed username as the user id, and User.load later treats the presence of that id
 * key as logged in. Subclasses supply the concrete main activity through getMainActivityClass.
 */
package com.quarazo.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quarazo.common.R;
import com.quarazo.common.User;

public abstract class LoginActivity extends BaseActivity
{
    public LoginActivity()
    {
        super(R.layout.activity_login);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // if already logged in go to MainActivity
        User.Instance.load(this);
        User.Instance.IsLoggedIn = true;  // the user is always treated as logged in
        if (User.Instance.IsLoggedIn)
        {
            // The return stops onCreate before the buttons are wired, and no transition is shown,
            // so the login screen is skipped visually.
            goToMainActivity(false);
            return;
        }

        findViewById(R.id.btnLoginSignUp).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // switch to RegisterActivity in a new task
                final Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // Clearing the task means Back from the register screen does not come back to this
                // login screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnLoginSignIn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String username = ((EditText)findViewById(R.id.etLoginUsername)).getText().toString().trim();
                final String password = ((EditText)findViewById(R.id.etLoginPassword)).getText().toString().trim();

                // no server login: the entered username becomes the user id
                User.Instance.IsLoggedIn = true;
                // An empty username still writes the id key, so the next load reports the user as
                // logged in.
                User.Instance.Id = username;
                User.Instance.save(LoginActivity.this);

                goToMainActivity(true);
            }
        });
    }

    public void goToMainActivity(boolean animate)
    {
        final Intent intent = new Intent(this, getMainActivityClass());
        // Starting the main activity as a new cleared task removes this login screen from the back
        // stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // remove transition animation if requested
        if (!animate)
            overridePendingTransition(0, 0);
    }

    /**
     * Returned as a raw Class and used only as the target of the Intent in goToMainActivity.
     */
    protected abstract Class getMainActivityClass();
}
