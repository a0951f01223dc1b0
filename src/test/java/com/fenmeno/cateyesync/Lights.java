package com.fenmeno.cateyesync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * Plays the lights for the tests: builds 29-character frames (each value carried as value + '0')
 * and hands them to the scan callbacks the app registered, as the air would.
 */
final class Lights {

    static final int SL = 1, TL = 2, HL = 3;
    static final int OFF = 0, NORMAL = 1, KINETIC = 2, BATTERY_SAFE = 3, CHARGING = 4, STANDBY = 5;

    /** Each hex pair of hex becomes one frame character. */
    static String chars(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            sb.append((char) (Integer.parseInt(hex.substring(i, i + 2), 16) + '0'));
        }
        return sb.toString();
    }

    /**
     * A light's frame: "NWL", id (8 hex digits), group (6 hex digits), then type, leader command,
     * state, lamp mode, channel, battery, option, status, HL lamp option, firmware, echoed event.
     */
    static String frame(String id, String group, int type, int state, int lamp, int channel, int battery,
                        int option, int status, int hlOpt, int fw, int event) {
        StringBuilder sb = new StringBuilder("NWL").append(chars(id)).append(chars(group));
        for (int v : new int[]{type, 0, state, lamp, channel, battery, option, status, hlOpt, fw, event}) {
            sb.append((char) (v + '0'));
        }
        while (sb.length() < 29) sb.append('0');
        return sb.toString();
    }

    /** What the app sends to a light: "NWL", id, group, then the command characters. */
    static String command(String id, String group, String commandHex) {
        return "NWL" + chars(id) + chars(group) + chars(commandHex);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
    }

    /**
     * Stores a paired light on its channel in "DataSave", as pairing leaves it, last heard now by
     * the wall clock, on which the app measures silence (new Date()).
     */
    static void pair(int channel, String name, String frame) {
        String now = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
        prefs().edit().putBoolean("boolDeviceChannel_" + channel, true).putString("lastData_" + channel, frame)
                .putString("device_name_" + channel, name).putString("paring_date_" + channel, now)
                .putString("receive_date_" + channel, now)
                .putInt("count", prefs().getInt("count", 0) + 1).commit();
    }

    /** The intent the app started the service with, skipping other services it started; or null. */
    static Intent startedService(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /**
     * Waits, at most the given wall-clock time, for what the app's own timers do, running what
     * they post to the main thread; fails if it does not happen.
     */
    static void await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the given wall-clock time pass, then runs what the app's timers posted to the main thread. */
    static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The frame the app advertises now: its adapter's name. */
    static String sent() {
        return adapter().getName();
    }

    /** Hands the frame to every scan callback the app registered, then runs what it posted. */
    static void send(String frame) {
        byte[] name = frame.getBytes();
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        ScanResult result = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -50, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Lights() {
    }
}
