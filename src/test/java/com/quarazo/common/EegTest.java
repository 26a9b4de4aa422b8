/*
 * Runs Eeg against the Headset test helper and checks what reaches a registered sink: the first
 * attention and meditation pair, signal quality, blinks and the switch of the filter type. The
 * sink keeps only attention and meditation and each blink strength, in thread-safe lists because
 * data arrives off the test thread.
 */
package com.quarazo.common;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import headset.Headset;

import static com.quarazo.quarazo.Host.runUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EegTest {
    private Headset headset;
    private final List<int[]> data = new CopyOnWriteArrayList<>();
    private final List<Integer> blinks = new CopyOnWriteArrayList<>();
    private final Eeg.EegSink sink = new Eeg.EegSink() {
        @Override
        public void onEegData(int attention, int meditation, int signal, int delta, int theta, int lowAlpha, int highAlpha, int lowBeta, int highBeta, int lowGamma, int middleGamma) {
            data.add(new int[] { attention, meditation });
        }

        @Override public void onEegRawData(int value) { }
        @Override public void onEegQuality(int quality) { }
        @Override public void onBlink(int strength) { blinks.add(strength); }
    };

    @Before
    public void setUp() {
        // Stopping first and clearing Eeg's static adapter field keeps state from an earlier test
        // out of this one.
        Eeg.stop();
        Eeg.mBluetoothAdapter = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Eeg.register(sink);
    }

    @After
    public void tearDown() {
        Eeg.unregister(sink);
        Eeg.stop();
        if (headset != null)
            headset.stop();
    }

    @Test
    public void streamsTheHeadsetToTheSinksAndSwitchesTheFilter() throws Exception {
        headset = Headset.pair(60, 40);
        assertTrue(Eeg.canStart());

        // A zero step idles the main looper without moving its clock, so the wait depends on real
        // time while the headset delivers.
        runUntil(Duration.ZERO, () -> !data.isEmpty());
        assertArrayEquals(new int[] { 60, 40 }, data.get(0));
        assertEquals(3, Eeg.getQuality());

        headset.blink();
        runUntil(Duration.ZERO, () -> data.size() >= 3);
        assertEquals(1, blinks.size());
        // Integer division: 800 / 256 is 3.
        assertEquals(800 / 256, (int) blinks.get(0));

        assertEquals(1, headset.filterType());
        // The filter starts at 1 and must reach 2 while the looper's clock moves on 500 ms per
        // round.
        runUntil(Duration.ofMillis(500), () -> headset.filterType() == 2);
    }

    @Test
    public void retriesWhileBluetoothIsOff() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With Bluetooth off Eeg cannot start and reports quality 0; pairing afterwards must still
        // reach quality 3 within rounds of five clock seconds.
        assertFalse(Eeg.canStart());
        assertEquals(0, Eeg.getQuality());

        headset = Headset.pair(70, 30);
        runUntil(Duration.ofSeconds(5), () -> Eeg.getQuality() == 3);
        assertArrayEquals(new int[] { 70, 30 }, data.get(0));
    }
}
