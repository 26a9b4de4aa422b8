/*
 * Drives MainActivity and the launcher through Robolectric: the permission request before Main
 * opens, the home list of saved sessions and its detail chart with a pinch zoom, every
 * bottom-navigation tab, and a configuration change and recreation. Sessions are saved as files
 * before Host.startMain, which clears the app caches, creates the providers and grants the
 * permissions, so the screens load exactly the files a test wrote.
 */
package com.quarazo.quarazo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarazo.common.Session;
import com.quarazo.common.fragment.HomeFragment;
import com.quarazo.common.fragment.MyndToolsFragment;
import com.quarazo.common.fragment.SessionHistoryFragment;
import com.quarazo.common.fragment.SettingsFragment;
import com.quarazo.quarazo.activity.MainActivity;
import com.quarazo.quarazo.activity.SplashScreenActivity;
import com.quarazo.quarazo.fragment.QuaraZoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

import static com.quarazo.quarazo.Host.idle;
import static com.quarazo.quarazo.Host.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void saveSession(String title, long ageMs, int seconds) {
        // Each session is dated ageMs before now and is a Mynd tool session with reference "0".
        Session session = new Session(title, "Focus", new Date(System.currentTimeMillis() - ageMs), Session.SESSION_MYND_TOOL, "0");
        for (int i = 0; i < seconds; i++)
            session.onEegData(40 + i % 20, 30, 90, 1, 2, 3, 4, 5, 6, 7, 8);
        session.save(context);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Two fingers down fromSpan apart, then moving apart: the second move scales by toSpan / beginSpan. */
    private static void pinch(View view, float fromSpan, float beginSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        // Both fingers sit on one horizontal line, spaced symmetrically about (300, 100).
        float cx = 300, cy = 100;
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[1].id = 1;
        // Spans per event: the first finger alone, the second landing at fromSpan, then the moves
        // to beginSpan and toSpan.
        float[] spans = { fromSpan, fromSpan, beginSpan, toSpan };
        // The pointer-down action carries pointer index 1 in its index bits, telling which finger
        // landed.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE };
        for (int step = 0; step < actions.length; step++) {
            MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
            coords[0].x = cx - spans[step] / 2;
            coords[1].x = cx + spans[step] / 2;
            coords[0].y = coords[1].y = cy;
            // Events are 10 ms apart from one down time; the first has a single pointer, the rest
            // two.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step, actions[step], step == 0 ? 1 : 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void launcherAsksForBluetoothThenOpensMain() throws Exception {
        Host.createProviders();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, request.requestedPermissions);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash.get()).getNextStartedActivity().getAction());

        shadowOf(splash.get().getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The result is delivered by hand, as the system would after the grant.
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void homeListsSessionsNewestFirstAndOpensTheirDetail() throws Exception {
        saveSession("Older", 2 * 86400000L, 10);
        // The newer session, with 130 seconds of data, is one day old and must list first.
        saveSession("Newer", 86400000L, 130);

        MainActivity main = Host.startMain();
        assertTrue(shown(main) instanceof HomeFragment);
        RecyclerView list = main.findViewById(R.id.rvSessionHistory);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Newer", text(first, R.id.title));
        assertEquals("Older", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.title));
        // The last session is the newer one, one day back.
        assertEquals("Last session 1 days ago", text(main.findViewById(android.R.id.content), R.id.tvLastSession));

        first.performClick();
        idle();
        assertTrue(shown(main) instanceof SessionHistoryFragment);
        View detail = shown(main).getView();
        // The detail shows the reference that goes with a session reference of "0".
        assertEquals("Steady Focus", text(detail.findViewById(R.id.flReference), R.id.title));
        LineChart chart = detail.findViewById(R.id.lineChart);
        LineData coarse = chart.getLineData();
        assertEquals(3, coarse.getDataSets().size());
        // Unzoomed, the 130-second session's first data set holds 61 entries.
        assertEquals(61, coarse.getDataSets().get(0).getEntryCount());

        // The last move scales by 600 / 250, that is 2.4, which the chart must apply as at least
        // 2; zoomed in, the same data set holds 121 entries.
        pinch(chart, 200, 250, 600);
        assertTrue(chart.getScaleX() >= 2);
        assertEquals(121, chart.getLineData().getDataSets().get(0).getEntryCount());

        // Back returns to the home fragment.
        detail.findViewById(R.id.btnBack).performClick();
        idle();
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void eachTabOpensItsFragment() throws Exception {
        ActivityController<MainActivity> controller = Host.startMainController();
        MainActivity main = controller.get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // Tabs and the fragments they show pair by index; the loop ends on the home tab.
        int[] tabs = { R.id.btnNavQuaraZo, R.id.btnNavMyndTools, R.id.btnNavSettings, R.id.btnNavHome };
        Class<?>[] fragments = { QuaraZoFragment.class, MyndToolsFragment.class, SettingsFragment.class, HomeFragment.class };
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            idle();
            assertEquals(fragments[i], shown(main).getClass());
        }

        // After the rotation the home tab, last selected, is shown again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertEquals(HomeFragment.class, shown(controller.get()).getClass());

        // another change, or the process coming back, builds the activity and its fragments anew
        controller.recreate();
        idle();
        // Recreation also ends up on the home fragment.
        assertEquals(HomeFragment.class, shown(controller.get()).getClass());
    }
}
