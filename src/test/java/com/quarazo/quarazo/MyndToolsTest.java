/*
 * Drives the Mynd tools tab of the main screen under Robolectric. Fake decoder metadata is
 * registered for each clip before the screen that reads it opens; then the main activity is
 * started through Host and the bottom navigation is switched to the tools tab. The tests click
 * through the list, the player and the custom-audio chooser. Outcomes are read back from the shown
 * fragment's views, the sessions App keeps, files in the app's files directory and the shadow
 * AudioManager's record of abandoned audio focus.
 */
package com.quarazo.quarazo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quarazo.common.App;
import com.quarazo.common.Session;
import com.quarazo.common.fragment.MyndToolFragment;
import com.quarazo.common.fragment.MyndToolsFragment;
import com.quarazo.quarazo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static com.quarazo.quarazo.Host.idle;
import static com.quarazo.quarazo.Host.runUntil;
import static com.quarazo.quarazo.Host.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyndToolsTest {
    /**
     * Base content address of the bundled clips, with each clip's file name appended to it. The
     * shadows key metadata by the full address, so it only reaches a player that opens exactly
     * this string plus the name.
     */
    private static final String TOOLS = "content://com.quarazo.quarazo.706b9824-8754-4010-a169-5bb0c7c69fc9/myndtools/";
    private final Context context = RuntimeEnvironment.getApplication();

    /** What a device's decoder would know of a clip. */
    private void clip(String uri, int durationMs) {
        // The DataSource built from the context and the parsed Uri is the key both shadows look
        // metadata up by.
        DataSource source = DataSource.toDataSource(context, Uri.parse(uri));
        // MediaInfo's second argument is the preparation delay; 0 makes prepare complete at once
        // with the given duration.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The retriever gets the same duration as a string plus a has-audio flag, so the clip
        // reads as carrying sound.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    }

    private MainActivity openMyndTools() throws Exception {
        // 3000 ms is shown on the player as "0:03", and 125000 ms (two minutes five seconds)
        // appears on the list card as "2 min", as the first test checks.
        clip(TOOLS + "focus.wav", 3000);
        clip(TOOLS + "relax.wav", 125000);
        MainActivity main = Host.startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.btnNavMyndTools);
        idle();
        return main;
    }

    /**
     * Reads the text of a TextView by id under the given row or screen; a ClassCastException
     * follows if the id names another view type.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aBundledToolPlaysAndItsSessionIsSavedWhenTheAudioCompletes() throws Exception {
        MainActivity main = openMyndTools();
        RecyclerView list = shown(main).getView().findViewById(R.id.rvMyndTools);
        // Two rows, one per clip registered in openMyndTools, with focus at position 0 and relax
        // at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        View relax = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Deep Relax", text(relax, R.id.title));
        assertEquals("2 min", text(relax, R.id.duration));
        View focus = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Steady Focus", text(focus, R.id.title));
        ImageView image = focus.findViewById(R.id.imageView);
        // Picasso decodes off the main thread and hands results on in batches 200 ms apart.
        runUntil(Duration.ofMillis(50), () -> image.getDrawable() != null);

        // openTool also waits out the muted warm-up, so the play press below starts a ready
        // player.
        View player = openTool(main, focus);
        assertEquals("0:03", text(player, R.id.tvTimeTotal));
        player.findViewById(R.id.btnPlayPause).performClick();
        // Four seconds of looper time exceed the 3000 ms clip, so the shadow player reaches its
        // end and the completion path saves the session.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // The saved session carries the tool's title, a reference of "0" and a file written under
        // getFilesDir().
        Session session = App.getSessions(context).get(0);
        assertEquals("Steady Focus", session.getTitle());
        assertEquals("0", session.getReference());
        assertTrue(new java.io.File(context.getFilesDir(), session.getFileName()).exists());
        // The last log entry is pauseAudio, so reaching the end of the clip is logged as a pause.
        assertEquals("pauseAudio", session.getLog().get(session.getLog().size() - 1).event.type);
        // the end of the audio gives the focus back, so no later focus change reaches the closed session
        assertSame(shown(main), shadowOf(context.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    /** Opens the tool's player from its card and lets the muted warm-up pass. */
    private View openTool(MainActivity main, View card) {
        // The card click swaps the list for the player fragment, and idle() commits that swap; the
        // further 200 ms lets the warm-up end before the caller presses play.
        card.performClick();
        idle();
        assertTrue(shown(main) instanceof MyndToolFragment);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shown(main).getView();
    }

    @Test
    public void aPausedToolSavesItsSessionWhenTheScreenIsLeft() throws Exception {
        MainActivity main = openMyndTools();
        RecyclerView list = shown(main).getView().findViewById(R.id.rvMyndTools);
        // Row 1 is the 125000 ms clip, which cannot end within the one second played, so only the
        // second press pauses it.
        View player = openTool(main, list.findViewHolderForAdapterPosition(1).itemView);
        player.findViewById(R.id.btnPlayPause).performClick();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.findViewById(R.id.btnPlayPause).performClick();
        // Pausing already returns audio focus, and the abandoned listener is the player fragment
        // itself.
        assertSame(shown(main), shadowOf(context.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());

        // Going back pops to the list; the session is found saved only after this, not after the
        // pause.
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof MyndToolsFragment);
        Session session = App.getSessions(context).get(0);
        assertEquals("Deep Relax", session.getTitle());
        assertTrue(new java.io.File(context.getFilesDir(), session.getFileName()).exists());
    }

    @Test
    public void belowAndroid12TheToolsAreListedOnceStorageIsAllowed() throws Exception {
        // Registered before startMain, as openMyndTools does, because this test opens the tab
        // through Host.openTabOnSdk instead.
        clip(TOOLS + "focus.wav", 3000);
        clip(TOOLS + "relax.wav", 125000);
        MainActivity main = Host.startMain();
        // Opening the tab as on SDK 30 yields the permission request the screen made.
        ShadowActivity.PermissionsRequest request = Host.openTabOnSdk(main, R.id.btnNavMyndTools, 30);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // Granting in the shadow application and then delivering the result to the activity
        // mirrors the system dialog; an int array of zeros means PERMISSION_GRANTED for each
        // entry.
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();

        RecyclerView list = shown(main).getView().findViewById(R.id.rvMyndTools);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * The button starts a chooser for a result. Answering it with RESULT_OK and the Uri as data
     * feeds the screen's result handler, and idle() lets the following fragment change run.
     */
    private void pickCustomAudio(MainActivity main, String uri) {
        shown(main).getView().findViewById(R.id.btnCustomAudio).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        idle();
    }

    @Test
    public void customAudioOpensThePlayerForThePickedFile() throws Exception {
        MainActivity main = openMyndTools();
        String song = "content://media/external/audio/media/7";
        // 5000 ms shows as "0:05" on the player, and the title metadata gives its title line.
        clip(song, 5000);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.parse(song)), MediaMetadataRetriever.METADATA_KEY_TITLE, "My Song");

        pickCustomAudio(main, song);

        assertTrue(shown(main) instanceof MyndToolFragment);
        View player = shown(main).getView();
        assertEquals("My Song", text(player, R.id.tvTitle));
        assertEquals("(Custom)", text(player, R.id.tvType));
        assertEquals("0:05", text(player, R.id.tvTimeTotal));
    }

    @Test
    public void customAudioWithoutASoundTrackGoesBackToTheList() throws Exception {
        MainActivity main = openMyndTools();
        String image = "content://media/external/images/media/8";
        // Only a title is registered for this address, with no duration and no has-audio flag, and
        // the pick leaves the list in place.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.parse(image)), MediaMetadataRetriever.METADATA_KEY_TITLE, "A Picture");

        pickCustomAudio(main, image);

        assertTrue(shown(main) instanceof MyndToolsFragment);
    }
}
