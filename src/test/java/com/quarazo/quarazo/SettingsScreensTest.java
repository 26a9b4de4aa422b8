/*
 * Checks the settings tab and the profile, avatar, login and logout screens reached from it. setUp
 * saves a named user and one Mynd tool session, then starts the main activity and switches to the
 * settings tab, so the first screen shows a name and a session count. open clicks a button on the
 * shown fragment and returns whatever fragment view follows. savedUser loads a fresh User from
 * storage, so assertions see what was stored rather than the in-memory User.Instance.
 */
package com.quarazo.quarazo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarazo.common.Session;
import com.quarazo.common.SpinnerEx;
import com.quarazo.common.User;
import com.quarazo.common.fragment.SettingsFragment;
import com.quarazo.common.fragment.SettingsLoginFragment;
import com.quarazo.quarazo.activity.MainActivity;
import com.quarazo.quarazo.activity.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import static com.quarazo.quarazo.Host.idle;
import static com.quarazo.quarazo.Host.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set anew in setUp before each test, which runs in its own Robolectric application.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        User user = new User();
        user.Name = "Ada";
        user.save(context);
        // The single saved session is why the total shows "1".
        new Session("Walk", "Track", new Date(), Session.SESSION_MYND_TOOL, "0").save(context);
        main = Host.startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.btnNavSettings);
        idle();
    }

    private View open(int button) {
        shown(main).getView().findViewById(button).performClick();
        // idle() lets the fragment change commit before the new screen's view is read.
        idle();
        return shown(main).getView();
    }

    private User savedUser() {
        User user = new User();
        user.load(context);
        return user;
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void settingsShowTheUserAndTheProfileIsSaved() {
        View settings = shown(main).getView();
        assertEquals("Ada", ((TextView) settings.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("1", ((TextView) settings.findViewById(R.id.tvTotalSession)).getText().toString());

        View profile = open(R.id.btnProfileSettings);
        type(profile, R.id.etName, "Grace");
        type(profile, R.id.etEmail, "grace@example.org");
        ((RadioGroup) profile.findViewById(R.id.rgGender)).check(R.id.rbFemale);
        profile.findViewById(R.id.etBirthday).performClick();
        // The birthday field opens a dialog with its own date picker and save button, and the
        // chosen date then shows as day/month/year.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(1990, Calendar.MAY, 17);
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals("17/05/1990", ((TextView) profile.findViewById(R.id.etBirthday)).getText().toString());
        ((SpinnerEx) profile.findViewById(R.id.cbHeightFeet)).setSelection(2);
        ((SpinnerEx) profile.findViewById(R.id.cbHeightInch)).setSelection(7);

        // the adapter is rebuilt when the dropdown closes; the selection stays
        SpinnerEx weight = profile.findViewById(R.id.cbWeight);
        // Weight position 40 is what is saved as 70 kg below.
        weight.setSelection(40);
        SpinnerAdapter adapter = weight.getAdapter();
        weight.performClick();
        idle();
        // performClick opens the dropdown; the focus change is called by hand to stand for it
        // closing, which swaps in a new adapter.
        weight.onWindowFocusChanged(true);
        assertNotSame(adapter, weight.getAdapter());
        assertEquals(40, weight.getSelectedItemPosition());

        profile.findViewById(R.id.btnSave).performClick();
        idle();
        assertTrue(shown(main) instanceof SettingsFragment);
        User saved = savedUser();
        assertEquals("Grace", saved.Name);
        assertEquals("grace@example.org", saved.Email);
        // Gender 1 is the value the female radio button saves.
        assertEquals(1, saved.Gender);
        // Height is stored in inches: feet position 2 and inch position 7 give 5 × 12 + 7 = 67.
        assertEquals(5 * 12 + 7, saved.HeightInches);
        assertEquals(70, saved.WeightKg);
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(saved.DateOfBirth);
        assertEquals(1990, birthday.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, birthday.get(Calendar.MONTH));
        assertEquals(17, birthday.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void anAvatarPickedFromTheGalleryIsCopiedThroughItsContentUri() throws Exception {
        shown(main).getView().findViewById(R.id.btnChangeAvatar).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the gallery item, as a tap on it would be.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.miPickGallery));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // a gallery's content address, read with the access the picker grants; no file path
        Uri picked = Uri.parse("content://com.example.gallery/images/3");
        byte[] image = "a picked image".getBytes(StandardCharsets.UTF_8);
        // The shadow content resolver serves these bytes for the picked Uri, and the avatar file
        // must end up holding the same bytes.
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        assertArrayEquals(image, Files.readAllBytes(User.Instance.getAvatarFile(context).toPath()));
    }

    @Test
    public void loginDetailsWaitForMatchingPasswords() {
        View login = open(R.id.btnLoginDetails);
        View mismatch = login.findViewById(R.id.tvPasswordsMismatch);
        type(login, R.id.etEmail, "ada@example.org");
        type(login, R.id.etPassword1, "secret");
        type(login, R.id.etPassword2, "secreT");
        // While the passwords differ, the mismatch label shows, and save keeps the login screen
        // with no email stored.
        assertEquals(View.VISIBLE, mismatch.getVisibility());
        login.findViewById(R.id.btnSave).performClick();
        idle();
        assertTrue(shown(main) instanceof SettingsLoginFragment);
        assertEquals("", User.Instance.Email);

        // Once the passwords match, the label hides, and save returns to settings with the email
        // stored.
        type(login, R.id.etPassword2, "secret");
        assertEquals(View.GONE, mismatch.getVisibility());
        login.findViewById(R.id.btnSave).performClick();
        idle();
        assertTrue(shown(main) instanceof SettingsFragment);
        User saved = savedUser();
        assertEquals("ada@example.org", saved.Email);
    }

    @Test
    public void logOutForgetsTheUserAndRestarts() {
        View logout = open(R.id.btnLogOut);
        logout.findViewById(R.id.btnLogOut).performClick();

        // Logging out stores IsLoggedIn as false, clears the in-memory name and starts the splash
        // screen.
        User saved = savedUser();
        assertFalse(saved.IsLoggedIn);
        assertNull(User.Instance.Name);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        // Masking the flags checks that both NEW_TASK and CLEAR_TASK are set, whatever other flags
        // the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
