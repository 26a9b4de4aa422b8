/*
 * Tests saving, loading, exporting, listing and uploading sessions: a session built by
 * recordedSession goes through save and reload, GPX export and file sharing, upload to an
 * UploadServer on a free local port, and a multipart post to an echo server. setUp clears the
 * app's static caches and makes a fresh User, so files or jobs from one test do not show through
 * in the next; a started server is stopped in tearDown.
 */
package com.quarazo.common;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;

import com.quarazo.quarazo.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uploadserver.UploadServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.resetAppCaches();
        User.Instance = new User();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    private static Location location(double latitude, double longitude, double altitude) {
        Location l = new Location("test");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAltitude(altitude);
        return l;
    }

    private Session recordedSession() {
        // The ampersand in the title checks XML escaping in the GPX.
        Session session = new Session("Walk & talk", "Track", new Date(), Session.SESSION_MYND_TRACK_GPS, "ref");
        session.addEvent(new Session.EventLog(Session.EVENT_RESUME_TRACKING));
        session.addLocation(location(51.5, -0.12, 11));
        session.onEegRawData(12);
        session.onEegRawData(-340);
        session.onBlink(3);
        session.addMarker(location(51.25, -0.5, 20.5));
        session.addMarker(null); // no location was known yet
        session.onEegData(61, 40, 90, 1, 2, 3, 4, 5, 6, 7, 8);
        session.addEvent(new Session.EventLogSeek(Session.EVENT_SEEK_AUDIO, 1500));
        session.addEvent(new Session.EventLog(Session.EVENT_PAUSE_TRACKING));
        return session;
    }

    /** Runs an enqueued upload as the job host does: the service takes the file's work. */
    private void runUpload(String fileName) {
        // The save must already have enqueued a job with id 1; the test then hands the file to a
        // new service itself instead of waiting for the scheduler.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(1));
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        service.onHandleWork(new Intent().putExtra("fileName", fileName));
    }

    private void startServer(File storage) throws Exception {
        // Port 0 lets the system pick a free port; the upload URL then goes into the default
        // shared preferences under UploadService.UPLOAD_URL_SETTING.
        server = UploadServer.start(0, storage);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(UploadService.UPLOAD_URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + "/upload").apply();
    }

    @Test
    public void savedSessionRoundTripsAndExportsGpx() throws Exception {
        Session saved = recordedSession();
        Locale locale = Locale.getDefault();
        // Saving under a locale that writes non-ASCII digits checks that numbers are written
        // locale-independently, since the reload and the GPX time pattern need ASCII digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG")); // a locale whose digits are not ASCII
        try {
            saved.save(context);
        } finally {
            Locale.setDefault(locale);
        }

        Session loaded = new Session(context, saved.getFileName());
        assertEquals("Walk & talk", loaded.getTitle());
        assertEquals(saved.getDate(), loaded.getDate());
        assertEquals(Session.SESSION_MYND_TRACK_GPS, loaded.getSessionType());
        assertEquals(61, loaded.getAvgAttention());
        List<Session.LogEntry> log = loaded.getLog();
        // Five entries: the resume event, the tracking location, the one-second update that
        // gathers the raw values, blink and markers recorded before it, the seek and the pause.
        assertEquals(5, log.size());
        assertEquals(Session.EVENT_RESUME_TRACKING, log.get(0).event.type);
        assertEquals(51.5, ((Session.EventLogTracking) log.get(1).event).location.getLatitude(), 1e-9);
        Session.LogEntry update = log.get(2);
        assertArrayEquals(new int[] { 61, 40, 90, 1, 2, 3, 4, 5, 6, 7, 8 }, update.oneSecondUpdate);
        assertArrayEquals(new int[] { 12, -340 }, update.rawData);
        assertEquals(3, update.blinks.get(0).strength);
        // Timestamps must survive the round trip exactly, both for blinks and for log entries.
        assertEquals(saved.getLog().get(2).blinks.get(0).timestamp, update.blinks.get(0).timestamp);
        assertEquals(20.5, update.markers.get(0).location.getAltitude(), 1e-9);
        assertNull(update.markers.get(1).location);
        assertEquals(1500, ((Session.EventLogSeek) log.get(3).event).seekToMs);
        assertEquals(saved.getLog().get(4).timestamp, log.get(4).timestamp);

        File gpx = new File(context.getFilesDir(), "walk.gpx");
        loaded.createGpx(gpx);
        String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        // The located marker is written as a waypoint, with its elevation, ahead of the track.
        assertTrue(text, text.contains("<wpt lat=\"51.25\" lon=\"-0.5\"><time>"));
        assertTrue(text, text.contains("<ele>20.5</ele></wpt><trk>"));
        // The time must use ASCII digits in ISO 8601 form with either Z or a numeric offset.
        assertTrue(text, text.matches("(?s).*<time>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(Z|[+-]\\d\\d:\\d\\d)</time>.*"));
        assertTrue(text, text.contains("<trk><name>Walk &amp; talk</name><trkseg><trkpt lat=\"51.5\" lon=\"-0.12\">"));
        // The altitude 11.0 is written as 11, and the file ends right after the one track point.
        assertTrue(text, text.endsWith("<ele>11</ele></trkpt></trkseg></trk></gpx>"));

        // Robolectric does not create the manifest's content providers, so the file provider must
        // exist before shareFile builds its content URI.
        Host.createProviders();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DroidUtils.shareFile(activity, gpx, "application/gpx+xml", "Walk");
        // The started intent wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.quarazo.quarazo.fileprovider/files/walk.gpx", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void aFileWithABadTimestampIsRejectedAndDeleted() throws Exception {
        recordedSession().save(context);
        // A timestamp of "soon" is not a number, so loading this file must fail.
        String bad = "{\"title\":\"t\",\"type\":\"\",\"date\":\"1600000000000\",\"sessionType\":0,\"reference\":\"0\","
                + "\"log\":[{\"event\":{\"timestamp\":\"soon\",\"eventType\":\"playAudio\"}}]}";
        try (FileOutputStream out = context.openFileOutput("_1600000000000.session", Context.MODE_PRIVATE)) {
            out.write(bad.getBytes(StandardCharsets.UTF_8));
        }

        // Listing sessions loads every file, keeps only the good one and deletes the bad file.
        List<Session> sessions = App.getSessions(context);
        assertEquals(1, sessions.size());
        assertEquals("Walk & talk", sessions.get(0).getTitle());
        assertFalse(Arrays.asList(context.fileList()).contains("_1600000000000.session"));
    }

    @Test
    public void savedSessionIsUploadedAndMarked() throws Exception {
        File storage = folder.newFolder("uploads");
        startServer(storage);
        Session session = recordedSession();
        session.save(context);

        runUpload(session.getFileName());

        String base = session.getBaseFileName();
        // A successful upload renames the local file with .uploaded before .session, and the
        // server stores bytes equal to it.
        assertArrayEquals(Files.readAllBytes(new File(context.getFilesDir(), base + ".uploaded.session").toPath()),
                Files.readAllBytes(new File(storage, base + ".session").toPath()));
        assertFalse(new File(context.getFilesDir(), base + ".session").exists());
        // The renamed file is still listed as the same session.
        assertEquals(session.getId(), App.getSessions(context).get(0).getId());
    }

    @Test
    public void aMultipartPostSendsEachPartAndReadsATextAnswer() throws Exception {
        // a server that answers with the request body it got, as plain text
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The echo answers with exactly the request body, so the callback's body text is the
            // multipart stream as sent.
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try (FileOutputStream out = context.openFileOutput("note.txt", Context.MODE_PRIVATE)) {
            out.write("file text".getBytes(StandardCharsets.UTF_8));
        }

        String[] answer = new String[1];
        Http.Post(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/",
                new Http.Field[] { new Http.Field("user", "ada"), new Http.FileField("file", "note.txt") },
                (code, body) -> answer[0] = code + " " + body);

        String body = answer[0];
        assertTrue(body, body.startsWith("200 --"));
        // The answer starts "200 " and the body starts with "--", so the boundary is what lies
        // between index 6 and the first CRLF.
        String boundary = body.substring(6, body.indexOf("\r\n"));
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"user\"\r\n\r\nada\r\n--" + boundary + "\r\n"));
        assertTrue(body, body.contains("filename=\"note.txt\"\r\n\r\nfile text\r\n"));
        // The closing delimiter adds "--" after the boundary and ends with CRLF.
        assertTrue(body, body.endsWith("\r\n--" + boundary + "--\r\n"));
    }

    @Test
    public void aFailedUploadKeepsTheFileName() throws Exception {
        // The storage given is a plain file rather than a folder, so the upload must fail; the
        // session file then keeps its name.
        startServer(folder.newFile("not-a-folder"));
        Session session = recordedSession();
        session.save(context);

        runUpload(session.getFileName());

        assertTrue(new File(context.getFilesDir(), session.getFileName()).exists());
    }
}
