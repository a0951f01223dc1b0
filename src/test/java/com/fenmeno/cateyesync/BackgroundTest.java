/*
 * Robolectric tests for the background jobs. Each test pairs lights from frames, creates a job
 * service and calls its onStartJob directly, then sends more frames and checks notifications,
 * SharedPreferences keys, sent SMS and saved files. The jobs tick on timers in real time, so tests
 * wait with Lights.await or Lights.sleep, and idle the main looper only to run work posted to it.
 * All tests share the application object, cast to Common.
 */
package com.fenmeno.cateyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** The background jobs: battery notices, fall alert and the firmware feed. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Frames in these tests use GROUP, and ID unless another id is given. CONTACT is stored
     * without a plus sign, and the fall tests expect the texts to go to "+" followed by it.
     */
    static final String GROUP = "010100", ID = "01020304", CONTACT = "12025550123";
    final Context app = RuntimeEnvironment.getApplication();
    final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void phone() {
        Start.presentPhone();
    }

    /** The jobs' Timer threads outlive the test: with no lights left their ticks do nothing. */
    @After
    public void quietTimers() {
        ((Common) app).bleList = new ArrayList<>();
    }

    /**
     * Both lights start at battery 60. Every battery notice reuses id 1, so each check reads
     * notification 1, which shows whichever light changed last. A second low reading in a row, 10
     * then 9, gives no notice. Each light's first move into low gives one, and so does the Front
     * light's move to full charge.
     */
    @Test
    public void batteryNoticeOncePerChangeIntoLowOrFullPerLight() throws Exception {
        Lights.pair(1, "Front", Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 1, 60, 0, 0, 0, 1, 0));
        Lights.pair(2, "Rear", Lights.frame("05060708", GROUP, Lights.TL, Lights.NORMAL, 1, 2, 60, 0, 0, 0, 1, 0));
        Lights.prefs().edit().putBoolean("isLightsBattery", true).commit();
        Common common = startMain();
        ServiceController<ExampleJobService> job = Robolectric.buildService(ExampleJobService.class).create();
        job.get().onStartJob(null);
        job.get().onStartJob(null); // the periodic job runs again
        long started = System.currentTimeMillis();
        // The job starts its scan on its own timer, so wait up to 10 s for the service scan
        // callback to be registered.
        Lights.await(() -> scanning(common, "mScanCallbackForService"), 10000);
        // Clears the notices raised by the pairing frames, so the next check sees only the
        // low-battery one.
        notices.cancelAll();

        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 1, 10, 0, 1, 0, 1, 0));
        assertBattery("Front", R.string.battery_power_low);
        notices.cancelAll();
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 1, 9, 0, 1, 0, 1, 0));
        // The light is still low, so notification 1 stays cancelled.
        assertNull(shadowOf(notices).getNotification(1));
        Lights.send(Lights.frame("05060708", GROUP, Lights.TL, Lights.NORMAL, 1, 2, 10, 0, 1, 0, 1, 0));
        assertBattery("Rear", R.string.battery_power_low);
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.CHARGING, 1, 1, 100, 0, 6, 0, 1, 0));
        assertBattery("Front", R.string.battery_full_charge);

        job.destroy(); // once stopped, the job scans no more: wait past its next 10 s tick
        common.stopScanDevicesForService();
        // Sleeps until 500 ms past the next 10 s multiple since the scan began. For example, with
        // 3,200 ms gone it sleeps 10500 - 3200 = 7300 ms and wakes at 10,500 ms.
        Lights.sleep(10500 - (System.currentTimeMillis() - started) % 10000);
        assertFalse(scanning(common, "mScanCallbackForService"));
    }

    /**
     * Follows one fall from frame to text and back. A 0x18 status raises the fall notice and
     * stores status 1 with the time. Once that time is over a minute old, the job texts a map link
     * of the last fix and moves to status 2. A status 0 frame then clears the fall with a recovery
     * notice.
     */
    @Test
    public void fallAlertNotifiesThenTextsTheContactAfterTheDelay() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        Lights.pair(2, "Rear", tl(ID, 2, 0));
        Lights.prefs().edit().putString("contact_2", CONTACT).commit();
        Common common = startMain();
        Robolectric.buildService(EmergencyJobService.class).create().get().onStartJob(null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        // The job uses this fix for the map link in the text.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Lights.await(() -> scanning(common, "mScanCallbackForEmergency"), 10000);

        String before = Common.getNowDate();
        Lights.send(tl(ID, 2, 0x18));
        assertEquals(app.getString(R.string.bike_fall_detected), shadowOf(notice(1)).getContentTitle());
        assertEquals(app.getString(R.string.emergency_message), shadowOf(notice(1)).getContentText());
        assertEquals(1, Lights.prefs().getInt("emergencyStatus_2", 0));
        String fell = Lights.prefs().getString("emergency_date_2", "");
        // Plain string comparison orders these dates because the stored format runs from year to
        // second in fixed widths.
        assertTrue(fell, fell.compareTo(before) >= 0 && fell.compareTo(Common.getNowDate()) <= 0);

        // ago(61) is one second past the one-minute delay of timerPos 0, which applies here, so
        // the job's next tick sends the text.
        Lights.prefs().edit().putString("emergency_date_2", ago(61)).commit(); // a minute has passed
        Lights.await(() -> Lights.prefs().getInt("emergencyStatus_2", 0) == 2, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+" + CONTACT, sms.getDestinationAddress());
        assertEquals("http://maps.google.com/?q=35.5,139.25", sms.getText());
        assertEquals(app.getString(R.string.emergency_alert_sent), shadowOf(notice(3)).getContentTitle());

        Lights.send(tl(ID, 2, 0));
        assertEquals(app.getString(R.string.recoverd_from_bike), shadowOf(notice(2)).getContentTitle());
        assertEquals(0, Lights.prefs().getInt("emergencyStatus_2", -1));

        // the job starts again: a fix south and west of 0,0, and a London contact, not a US number
        EmergencyJobService again = Robolectric.buildService(EmergencyJobService.class).create().get();
        again.onStartJob(null);
        here.setLatitude(-34.5);
        here.setLongitude(-58.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // settingSms is called directly with a number and a name. This checks the minus signs of
        // the coordinates in the link and the plus added to a non-US number.
        again.settingSms("44207946000", "Rear");
        sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+44207946000", sms.getDestinationAddress());
        assertEquals("http://maps.google.com/?q=-34.5,-58.25", sms.getText());
    }

    /**
     * Seven TL lights on channels 1 to 7 are each given status 1 and a fall time just before or
     * after their delay. One tick must move only those past the delay to status 2. Channel 7
     * (timerPos 2, 700 s) is over a minute past its 600 s delay, so it keeps status 1 and its fall
     * time is emptied.
     */
    @Test
    public void emergencyJobTextsOnlyOnceTheChosenDelayHasPassed() throws Exception {
        // per channel 1..7: timerPos (1, 5, 10 min), seconds since the fall, status after one tick
        int[][] lights = {{0, 50, 1}, {0, 70, 2}, {1, 290, 1}, {1, 310, 2}, {2, 590, 1}, {2, 620, 2}, {2, 700, 1}};
        for (int ch = 1; ch <= 7; ch++) {
            Lights.pair(ch, "Rear", tl("0102030" + ch, ch, 0x18));
        }
        startMain();
        for (int ch = 1; ch <= 7; ch++) {
            Lights.prefs().edit().putString("contact_" + ch, CONTACT).putInt("timerPos_" + ch, lights[ch - 1][0])
                    .putInt("emergencyStatus_" + ch, 1).putString("emergency_date_" + ch, ago(lights[ch - 1][1])).commit();
        }
        // location is off: no provider to ask for a fix
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        ServiceController<EmergencyJobService> job = Robolectric.buildService(EmergencyJobService.class).create();
        job.get().onStartJob(null);
        job.get().onStartJob(null); // the periodic job runs again
        long started = System.currentTimeMillis();
        // Only channel 2 is awaited, and the loop expects every other channel to have been handled
        // in the same tick. Example: channel 4 has timerPos 1 (5 min) and 310 s since the fall,
        // and 310 > 300, so it moves to 2; channel 3 at 290 s stays at 1.
        Lights.await(() -> Lights.prefs().getInt("emergencyStatus_2", 0) == 2, 10000);
        for (int ch = 1; ch <= 7; ch++) {
            assertEquals("channel " + ch, lights[ch - 1][2], Lights.prefs().getInt("emergencyStatus_" + ch, -1));
        }
        assertEquals("", Lights.prefs().getString("emergency_date_7", null)); // over 11 minutes: dropped
        shadowOf(Looper.getMainLooper()).idle();
        // With location off, the text is emergence_detected with * replaced by the light's name,
        // not a map link. All seven lights share that name and the contact, so any text sent
        // matches.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+" + CONTACT, sms.getDestinationAddress());
        assertEquals(app.getString(R.string.emergence_detected).replace("*", "Rear"), sms.getText());

        job.destroy(); // once stopped, no tick texts: wait past its next 5 s tick
        // A fall 70 s old is past channel 1's one-minute delay, so only a running tick could still
        // text it and move it to 2.
        Lights.prefs().edit().putString("emergency_date_1", ago(70)).commit();
        // Sleeps until 500 ms past the next 5 s multiple since the job started. For example, with
        // 1,200 ms gone it sleeps 5500 - 1200 = 4300 ms.
        Lights.sleep(5500 - (System.currentTimeMillis() - started) % 5000);
        assertEquals(1, Lights.prefs().getInt("emergencyStatus_1", -1));
    }

    /**
     * Sensitivity sets the frame status that counts as a fall: 0x18 at 0, 0x10 at 1 and 0x08 at 2.
     * At each sensitivity, the next value down recovers a light in status 1 or 2, with a recovery
     * notice and an emptied fall time. A light already texted (status 2) and still fallen stays at
     * 2 at 60 s since the alert. At 360 s it drops to 1, with no notice either way.
     */
    @Test
    public void fallStatusFollowsTheSensitivityAndRecovers() {
        Lights.pair(3, "Rear", tl(ID, 3, 0));
        Lights.prefs().edit().putString("contact_3", CONTACT).commit();
        // The emergency scan is started directly on Common, without the job service.
        startMain().startScanByBleScannerForEmergency();
        int[] texts = {R.string.emergency_message, R.string.emergency_message_5, R.string.emergency_message_10};
        // sensitivity, timerPos, status before, seconds since the alert (-1: none), frame status,
        // status after, notice (0 none, 1 fall, 2 recovery)
        int[][] rows = {
                {0, 0, 0, -1, 0x18, 1, 1}, {0, 0, 0, -1, 0x10, 0, 0}, {1, 1, 0, -1, 0x10, 1, 1},
                {1, 0, 0, -1, 0x08, 0, 0}, {2, 2, 0, -1, 0x08, 1, 1},
                {0, 0, 1, 0, 0x10, 0, 2}, {1, 0, 1, 0, 0x10, 1, 0}, {1, 0, 1, 0, 0x08, 0, 2},
                {2, 0, 1, 0, 0x08, 1, 0}, {2, 0, 1, 0, 0x00, 0, 2},
                {0, 0, 2, 60, 0x18, 2, 0}, {0, 0, 2, 60, 0x10, 0, 2}, {0, 0, 2, 360, 0x18, 1, 0},
                {1, 0, 2, 360, 0x08, 0, 2}, {2, 0, 2, 360, 0x08, 1, 0}, {2, 0, 2, 60, 0x00, 0, 2}};
        for (int[] r : rows) {
            String row = Arrays.toString(r);
            Lights.prefs().edit().putInt("sensitivityPos_3", r[0]).putInt("timerPos_3", r[1]).putInt("emergencyStatus_3", r[2])
                    .putString("emergency_date_3", r[3] < 0 ? "" : ago(r[3])).commit();
            notices.cancelAll();
            Lights.send(tl(ID, 3, r[4]));
            assertEquals(row, r[5], Lights.prefs().getInt("emergencyStatus_3", -1));
            assertEquals(row, r[6] == 0 ? 0 : 1, shadowOf(notices).size());
            // The fall notice text follows timerPos. For example, the third row has timerPos 1 and
            // so expects the five-minute message.
            if (r[6] == 1) assertEquals(row, app.getString(texts[r[1]]), shadowOf(notice(1)).getContentText());
            // A recovery empties the stored fall time and posts notification 2.
            if (r[6] == 2) assertEquals(row, "", Lights.prefs().getString("emergency_date_3", null));
            if (r[6] == 2) assertNotNull(row, notice(2));
        }
    }

    /**
     * Serves the feed from a local HttpServer on a free port and points GetJsonJobService's static
     * url at it. Task background work waits on a paused executor until runAll, so each download
     * finishes before its results are checked. The SL light reports firmware 1 against the feed's
     * 2 and gets the badge; the TL reports 3 against 3 and does not.
     */
    @Test
    public void firmwareFeedIsSavedAndOlderLightsShowTheBadge() throws Exception {
        String feed = "{\"067B\":{\"sl\":{\"version\":\"2\"},\"tl\":{\"version\":\"3\"}}}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpContext latest = server.createContext("/latest.json", exchange -> {
            exchange.sendResponseHeaders(200, feed.length());
            exchange.getResponseBody().write(feed.getBytes());
            exchange.close();
        });
        // login.json serves the same feed behind basic auth and accepts only the credentials
        // HttpGetTask is given below.
        server.createContext("/login.json", latest.getHandler()).setAuthenticator(new BasicAuthenticator("feed") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("tester") && password.equals("secret");
            }
        });
        server.createContext("/broken.json", exchange -> { // the connection drops halfway
            // A length of 0 tells HttpServer the body has no fixed length, and the throw after 10
            // bytes ends the response early.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(feed.substring(0, 10).getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
        server.start();
        try {
            ReflectionHelpers.setStaticField(GetJsonJobService.class, "url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json");
            PausedExecutorService background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
            Lights.pair(1, "Front", Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 1, 60, 0, 0, 0, 1, 0));
            Lights.pair(2, "Rear", Lights.frame("05060708", GROUP, Lights.TL, Lights.NORMAL, 1, 2, 60, 0, 0, 0, 3, 0));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = main.findViewById(R.id.listView);
            assertEquals(View.INVISIBLE, badge(list, 1).getVisibility());

            Robolectric.buildService(GetJsonJobService.class).create().get().onStartJob(null);
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(feed, new String(Files.readAllBytes(new File(app.getFilesDir(), "latest.json").toPath())));
            assertEquals(View.INVISIBLE, badge(list, 0).getVisibility()); // TL, firmware 3 of 3
            assertEquals(View.VISIBLE, badge(list, 1).getVisibility()); // SL, firmware 1 of 2
            badge(list, 1).performClick();
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok));

            DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class,
                    new Intent(main, DeviceActivity.class).putExtra("position", 1)).setup().get();
            View icon = device.findViewById(R.id.imageView_firmware);
            assertEquals(View.VISIBLE, icon.getVisibility());
            ShadowDialog.getLatestDialog().dismiss();
            icon.performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());

            // the next download breaks off halfway, and the feed saved before stays whole
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ReflectionHelpers.setStaticField(GetJsonJobService.class, "url", base + "/broken.json");
            Robolectric.buildService(GetJsonJobService.class).create().get().onStartJob(null);
            new HttpGetTask(app).execute(base + "/login.json", "login.json", "tester", "secret"); // as GetJsonService calls it
            background.runAll();
            // The failed download leaves the earlier latest.json whole, while the authorised
            // download is saved in full.
            assertEquals(feed, new String(Files.readAllBytes(new File(app.getFilesDir(), "latest.json").toPath())));
            assertEquals(feed, new String(Files.readAllBytes(new File(app.getFilesDir(), "login.json").toPath())));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * A TL frame in the shared group; calls differ only by id, channel and the fall status the
     * emergency tests set.
     */
    static String tl(String id, int channel, int status) {
        return Lights.frame(id, GROUP, Lights.TL, Lights.NORMAL, 1, channel, 60, 2, status, 0, 1, 0);
    }


    Common startMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return (Common) app;
    }

    Notification notice(int id) {
        return shadowOf(notices).getNotification(id);
    }

    /**
     * Battery notices use id 1 and the big-text style, so the title and text are read from the big
     * view.
     */
    void assertBattery(String title, int text) {
        assertEquals(title, shadowOf(notice(1)).getBigContentTitle());
        assertEquals(app.getString(text), shadowOf(notice(1)).getBigText());
    }

    /** The date the given seconds ago, as the app stores dates. */
    static String ago(int seconds) {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(new Date().getTime() - seconds * 1000L));
    }

    /**
     * True when the Common field named by callback, read by reflection, is among the callbacks
     * registered with the scanner's shadow. The string must match the field name exactly.
     */
    static boolean scanning(Common common, String callback) {
        return shadowOf(Lights.adapter().getBluetoothLeScanner()).getScanCallbacks()
                .contains(ReflectionHelpers.getField(common, callback));
    }

    /**
     * Builds a fresh row view from the adapter, so the badge reflects the current data without the
     * ListView being laid out.
     */
    View badge(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.firmware);
    }

}
