/*
 * Tests TgStreamReader by feeding it framed packets from a byte stream, or from a temporary file
 * opened as the serial port, and recording each handler callback as a string in events. Tests wait
 * on that list for a given state code, then compare the whole list or look for single entries, so
 * callback order is part of what is checked.
 */
package com.obrozo.connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TgStreamReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Copy-on-write because the handler adds from the reader's thread while the test thread polls
     * and reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final TgStreamHandler handler = new TgStreamHandler() {
        @Override public void onStatesChanged(int state) { events.add("state " + state); }
        @Override public void onRecordFail(int error) { events.add("record " + error); }
        @Override public void onChecksumFail(byte[] payload, int length, int checksum) { events.add("checksum " + length + " " + checksum); }
        @Override public void onDataReceived(int type, int data, Object obj) {
            events.add(type + "=" + data + (obj instanceof EEGPower ? " delta " + ((EEGPower) obj).delta + " gamma " + ((EEGPower) obj).middleGamma : ""));
        }
    };

    /**
     * Builds one frame: two 0xAA bytes, the payload length, the payload and a checksum that is the
     * inverted low byte of the payload sum; for payload 0xBC, 1 the sum is 189 (0xBD) and the
     * checksum 0x42.
     */
    private static byte[] packet(int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xAA);
        out.write(payload.length);
        int sum = 0;
        for (int b : payload) {
            out.write(b);
            sum += b & 0xFF;
        }
        out.write(~sum & 0xFF);
        return out.toByteArray();
    }

    private void readAll(byte[] stream) throws InterruptedException {
        new TgStreamReader(new ByteArrayInputStream(stream), handler).connectAndStart();
        // State 6 is the last event the tests expect once the stream is used up, so its arrival
        // means every row has been handled.
        waitFor("state 6");
    }

    private void waitFor(String event) throws InterruptedException {
        // The wait gives up after five seconds without failing; a missing event then shows up in
        // the assertions that follow.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event) && System.currentTimeMillis() < end)
            Thread.sleep(10);
    }

    @Test
    public void readsRowsFromAStream() throws Exception {
        int[] powers = new int[24];
        powers[2] = 7;          // delta 7
        powers[21] = 1;         // middle gamma 65536
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The test expects the bytes 0xFF, 0x38 after the 0x80 code and its length 2 to come out
        // as -200, that is 0xFF38 read as a signed 16-bit number.
        stream.write(packet(0x02, 26, 0x04, 55, 0x05, 33, 0x80, 2, 0xFF, 0x38));
        int[] powerRow = new int[26];
        powerRow[0] = 0x83;
        powerRow[1] = 24;
        System.arraycopy(powers, 0, powerRow, 2, 24);
        stream.write(packet(powerRow));
        stream.write(packet(0xBC, 2));

        readAll(stream.toByteArray());

        assertEquals(List.of("state 1", "state 2", "state 3", "2=26", "4=55", "5=33", "128=-200",
                "131=0 delta 7 gamma 65536", "134=2", "state 6"), events);
    }

    @Test
    public void aHandlerSetAfterConnectGetsTheData() throws Exception {
        TgStreamReader reader = new TgStreamReader(new ByteArrayInputStream(packet(0x04, 55)), null);
        // Connect runs with no handler, so states 1 and 2 are lost; only what start produces
        // reaches the handler set in between.
        reader.connect();
        reader.setTgStreamHandler(handler);
        reader.start();
        waitFor("state 6");

        assertEquals(List.of("state 3", "4=55", "state 6"), events);
    }

    @Test
    public void aLargerReadBlockDuringPlaybackReadsOn() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < 40; i++)
            stream.write(packet(0x04, i));
        TgStreamReader reader = new TgStreamReader(new ByteArrayInputStream(stream.toByteArray()), handler);
        reader.setReadFileDelay(20);
        reader.connectAndStart();
        waitFor("4=0");
        // Each frame here is 6 bytes, 240 in all; the block size changes while the slowed playback
        // is under way, and the last row must still arrive.
        reader.setReadFileBlockSize(64);
        waitFor("state 6");

        assertTrue(events.toString(), events.contains("4=39"));
    }

    @Test
    public void reportsAPacketWithAWrongChecksum() throws Exception {
        byte[] bad = packet(0x04, 55);
        // The checksum of 0x04, 55 is 0xC4 (196); after the increment the event should carry 197,
        // the byte actually received.
        bad[bad.length - 1]++;
        readAll(bad);

        assertTrue(events.toString(), events.contains("checksum 2 " + (bad[bad.length - 1] & 0xFF)));
        assertFalse(events.contains("4=55"));
    }

    @Test
    public void sendsFilterCommandsToTheSerialPort() throws Exception {
        File port = folder.newFile("ttyS0");
        TgStreamReader reader = new TgStreamReader(port.getPath(), handler);
        reader.connect();
        reader.MWM15_setFilterType(DataType.MindDataType.FilterType.FILTER_50HZ);
        reader.MWM15_setFilterType(DataType.MindDataType.FilterType.FILTER_60HZ);
        reader.MWM15_getFilterType();
        reader.close();

        assertEquals(List.of("state 1", "state 2", "state 4", "state 5"), events);
        // The three commands differ only in their second payload byte, so each checksum drops by
        // one: 0x42, 0x41, 0x40.
        assertArrayEquals(new byte[] {
                (byte) 0xAA, (byte) 0xAA, 2, (byte) 0xBC, 1, 0x42,
                (byte) 0xAA, (byte) 0xAA, 2, (byte) 0xBC, 2, 0x41,
                (byte) 0xAA, (byte) 0xAA, 2, (byte) 0xBC, 3, 0x40 }, Files.readAllBytes(port.toPath()));

        events.clear();
        // A path below a regular file cannot be opened, so connect reports state 100 after state
        // 1.
        new TgStreamReader(new File(port, "missing").getPath(), handler).connect();
        assertEquals(List.of("state 1", "state 100"), events);
    }

    @Test
    public void aLinkLostWhileReadingIsReportedAndEndsTheReadThread() throws Exception {
        File port = folder.newFile("ttyS1");
        new TgStreamReader(port.getPath(), handler).connectAndStart();
        waitFor("state 3");

        // Closing Native's one shared port makes the reader's next read fail.
        Native.SerialJNI_close(); // the device goes away under the read thread
        waitFor("state 101");
        assertEquals(List.of("state 1", "state 2", "state 3", "state 101"), events);
    }
}
