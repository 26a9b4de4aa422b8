/*
 * Exercises the QuaraZo video tab and its player activity under Robolectric. openQuaraZo writes a
 * user .mpy description to external storage before starting the main activity, so the list holds
 * the built-in Forest Walk and the user's My Journey. play clicks the built-in row, builds
 * QuaraZoActivity from the started intent and hands the VideoView a real MediaPlayer backed by its
 * shadow as the decoder. The tests feed values to onEegData or press the forward, backward and
 * play buttons, then read the decoder position, which meter bar is visible and where the needle
 * sits. Closing the activity saves a session, read back through App.
 */
package com.quarazo.quarazo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarazo.common.Session;
import com.quarazo.quarazo.activity.MainActivity;
import com.quarazo.quarazo.activity.QuaraZoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quarazo.quarazo.Host.idle;
import static com.quarazo.quarazo.Host.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuaraZoTest {
    /**
     * Address of the built-in video without an extension; the player opens it with .mp4 appended,
     * and the saved session refers to it with .mpy.
     */
    private static final String BUILT_IN = "content://com.quarazo.quarazo.706b9824-8754-4010-a169-5bb0c7c69fc9/quarazo/forest_walk";
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity openQuaraZo() throws Exception {
        // A two-line description in the QuaraZo folder: title gives the listed name and video
        // names the clip. It is written before startMain so the list finds it.
        File folder = new File(Environment.getExternalStorageDirectory(), "QuaraZo");
        folder.mkdirs();
        Files.write(new File(folder, "mine.mpy").toPath(), "title My Journey\nvideo mine.mp4\n".getBytes(StandardCharsets.UTF_8));
        MainActivity main = Host.startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.btnNavQuaraZo);
        idle();
        return main;
    }

    /**
     * Collects every row's title and sorts them, so the assertions do not depend on the adapter's
     * order. findViewHolderForAdapterPosition gives null for rows not laid out, which these short
     * lists never reach.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        titles.sort(null);
        return titles;
    }

    @Test
    public void listsBuiltInAndUserVideosByFilter() throws Exception {
        View screen = shown(openQuaraZo()).getView();
        RecyclerView list = screen.findViewById(R.id.rvVideos);
        Spinner filter = screen.findViewById(R.id.cbVideoFilter);
        // The filter opens at position 1, which lists only the built-in video; position 2 lists
        // only user files, and position 0 lists both.
        assertEquals(1, filter.getSelectedItemPosition());
        assertEquals(List.of("Forest Walk"), titles(list));

        filter.setSelection(2);
        idle();
        assertEquals(List.of("My Journey"), titles(list));

        filter.setSelection(0);
        idle();
        assertEquals(List.of("Forest Walk", "My Journey"), titles(list));

        // one loader serves every row: the binds above start no loader threads of their own
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
        // The threads are counted by name across the whole JVM, and at most two may exist after
        // three filter changes that bound four rows in all.
        assertTrue("loaders: " + dispatchers, dispatchers <= 2);
    }

    @Test
    public void onAndroid12TheUserVideosAskForStorage() throws Exception {
        // SDK 32 is Android 12L; opening the tab there yields a request for READ_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest request = Host.openTabOnSdk(Host.startMain(), R.id.btnNavQuaraZo, 32);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    /** Opens the built-in video as its list item does; the clip plays as a device's decoder would. */
    private ActivityController<QuaraZoActivity> play(MediaPlayer decoder) throws Exception {
        MainActivity main = openQuaraZo();
        RecyclerView list = shown(main).getView().findViewById(R.id.rvVideos);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row click only records the intent under Robolectric, so the activity is built from
        // it by hand; setup() takes it through create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<QuaraZoActivity> controller = Robolectric.buildActivity(QuaraZoActivity.class, intent).setup();

        ShadowVideoView video = shadowOf((VideoView) controller.get().findViewById(R.id.videoView));
        assertEquals(BUILT_IN + ".mp4", video.getVideoURIString());
        // START shows that the activity called start on the VideoView during setup.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The shadow MediaPlayer needs MediaInfo for the source (9000 ms, no prepare delay) before
        // setDataSource and prepare. The prepared decoder is then handed to the activity's
        // listener as a VideoView would hand it over, and start lets its position advance with
        // looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(BUILT_IN + ".mp4")), new ShadowMediaPlayer.MediaInfo(9000, 0));
        decoder.setDataSource(context, Uri.parse(BUILT_IN + ".mp4"));
        decoder.prepare();
        video.getOnPreparedListener().onPrepared(decoder);
        decoder.start();
        return controller;
    }

    /**
     * Visibility of the three meter bars in the order attention, meditation, zone.
     */
    private static int[] meters(QuaraZoActivity activity) {
        int[] ids = { R.id.ivMyndBarAttention, R.id.ivMyndBarMeditation, R.id.ivMyndBarZone };
        int[] visibility = new int[3];
        for (int i = 0; i < 3; i++)
            visibility[i] = activity.findViewById(ids[i]).getVisibility();
        return visibility;
    }

    /** The needles the player placed, as meter id and horizontal bias. */
    private static List<String> needles(QuaraZoActivity activity) {
        // Needles are ImageViews under the root that are not one of the bars and are anchored
        // leftToLeft to some view. Each yields its anchor's entry name and its horizontal bias,
        // such as "ivMyndBarAttention 0.6".
        ConstraintLayout root = activity.findViewById(R.id.root);
        List<String> needles = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) child.getLayoutParams();
            if (child instanceof ImageView && child.getId() != R.id.ivMyndBarAttention && child.getId() != R.id.ivMyndBarMeditation
                    && child.getId() != R.id.ivMyndBarZone && lp.leftToLeft != ConstraintLayout.LayoutParams.UNSET)
                needles.add(activity.getResources().getResourceEntryName(lp.leftToLeft) + " " + lp.horizontalBias);
        }
        return needles;
    }

    @Test
    public void aReachedTargetLeadsToTheNextSceneAndClosingSavesTheSession() throws Exception {
        MediaPlayer decoder = new MediaPlayer();
        ActivityController<QuaraZoActivity> controller = play(decoder);
        QuaraZoActivity activity = controller.get();
        // After 100 ms the first scene shows only the attention meter, with its needle at bias
        // 0.6.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertArrayEquals(new int[] { View.VISIBLE, View.GONE, View.GONE }, meters(activity));
        assertEquals(List.of("ivMyndBarAttention 0.6"), needles(activity));

        // These values meet the first scene's target, so 2100 ms later the decoder sits in the
        // 3000–4000 ms scene. With 20, 90, 90 in aMissedTargetLeadsToTheOtherScene it lands at
        // 6000–7000 ms instead.
        activity.onEegData(80, 30, 90, 1, 2, 3, 4, 5, 6, 7, 8);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertTrue("at " + decoder.getCurrentPosition(), decoder.getCurrentPosition() >= 3000 && decoder.getCurrentPosition() < 4000);
        assertArrayEquals(new int[] { View.GONE, View.VISIBLE, View.GONE }, meters(activity));
        assertEquals(List.of("ivMyndBarMeditation 0.5"), needles(activity));

        // Tearing the activity down saves the session as SESSION_MYND_PLAY, referring to the .mpy
        // description rather than the .mp4 clip.
        controller.pause().stop().destroy();
        Session session = com.quarazo.common.App.getSessions(context).get(0);
        assertEquals(Session.SESSION_MYND_PLAY, session.getSessionType());
        assertEquals("Forest Walk", session.getTitle());
        assertEquals(BUILT_IN + ".mpy", session.getReference());
    }

    @Test
    public void theScenesGoOnAfterTheAppComesBackOrTheScreenIsBuiltAnew() throws Exception {
        MediaPlayer decoder = new MediaPlayer();
        ActivityController<QuaraZoActivity> controller = play(decoder);
        shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofMillis(500));

        // since Android 9 the state is saved after onStop
        controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        controller.get().findViewById(R.id.btnForward).performClick();
        shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("ivMyndBarMeditation 0.5"), needles(controller.get()));

        // recreate() builds a new activity from the saved state, and the play press then pauses
        // the playback that went on.
        controller.recreate();
        controller.get().findViewById(R.id.btnPlayPause).performClick();
        controller.pause().stop().destroy();
        // the new screen's session: playback went on, with the EEG sinks registered, then the pause
        Session session = com.quarazo.common.App.getSessions(context).get(0);
        assertEquals("Forest Walk", session.getTitle());
        List<String> events = new ArrayList<>();
        for (Session.LogEntry entry : session.getLog())
            events.add(entry.event.type);
        // Only the new screen's session is read, and its log holds exactly one play and then one
        // pause.
        assertEquals(List.of("playVideo", "pauseVideo"), events);
    }

    @Test
    public void anEmptyFileNameClosesAtOnce() {
        // With an empty PARAM_VIDEO_FILE_NAME, create() alone already leaves the activity
        // finishing, and destroy() then ends the controller.
        ActivityController<QuaraZoActivity> controller = Robolectric.buildActivity(QuaraZoActivity.class,
                new Intent(context, QuaraZoActivity.class).putExtra(QuaraZoActivity.PARAM_VIDEO_FILE_NAME, "")).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void aMissedTargetLeadsToTheOtherScene() throws Exception {
        MediaPlayer decoder = new MediaPlayer();
        QuaraZoActivity activity = play(decoder).get();

        activity.onEegData(20, 90, 90, 1, 2, 3, 4, 5, 6, 7, 8);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2100));

        // 6000–7000 ms is the scene reached on a missed target, shown by the zone meter with its
        // needle at 0.55.
        assertTrue(decoder.getCurrentPosition() >= 6000 && decoder.getCurrentPosition() < 7000);
        assertArrayEquals(new int[] { View.GONE, View.GONE, View.VISIBLE }, meters(activity));
        assertEquals(List.of("ivMyndBarZone 0.55"), needles(activity));
    }

    @Test
    public void forwardAndBackwardStepThroughTheScenes() throws Exception {
        MediaPlayer decoder = new MediaPlayer();
        QuaraZoActivity activity = play(decoder).get();
        // At 500 ms the decoder is still inside the first scene, below 1000 ms.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Forward jumps to the 3000–4000 ms scene with the meditation needle at 0.5, and backward
        // then returns below 1000 ms with the attention needle at 0.6.
        activity.findViewById(R.id.btnForward).performClick();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("at " + decoder.getCurrentPosition(), decoder.getCurrentPosition() >= 3000 && decoder.getCurrentPosition() < 4000);
        assertEquals(List.of("ivMyndBarMeditation 0.5"), needles(activity));

        activity.findViewById(R.id.btnBackward).performClick();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("at " + decoder.getCurrentPosition(), decoder.getCurrentPosition() < 1000);
        assertEquals(List.of("ivMyndBarAttention 0.6"), needles(activity));
    }
}
