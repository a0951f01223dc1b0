/*
 * Robolectric tests of the home screen: the splash delay, the location prompt, the list of paired
 * lights, the power button and the removal of a reset light. Lights are stored with Lights.pair
 * before MainActivity is built, and the assertions expect them in its list at setup. Later frames
 * reach the app through Lights.send, which calls the registered scan callbacks and then idles the
 * main looper, so each assertion that follows sees the updated rows. The helpers row, text and
 * image read each row back through the adapter.
 */
package com.fenmeno.cateyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * ID and ID2 are the 8 hex digits and GROUP the 6 hex digits that Lights.frame expects.
     * LONG_AGO uses the "yyyy.MM.dd HH:mm:ss" form that Lights.pair writes as a receive date.
     */
    static final String ID = "01020304", ID2 = "0A0B0C0D", GROUP = "010100", LONG_AGO = "2020.01.02 03:04:05";

    @Before
    public void phone() {
        // Every test starts from the same Start.presentPhone() setup that NoticeTest and
        // PairingTest use.
        Start.presentPhone();
    }

    @Test
    public void startShowsSplashThenEmptyHome() {
        DelaySplashActivity splash = Robolectric.buildActivity(DelaySplashActivity.class).setup().get();
        // At 2900 ms of fake time the splash has started nothing yet. After the next 100 ms, 3000
        // ms in total, it has, so its delay falls inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The home screen is built from the intent the splash started, so it is the same launch
        // the app would make.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.addDevice_main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_add_device).getVisibility());
        assertTrue(main.findViewById(R.id.app_setting).isShown());

        // with location off, home asks for it a second after it shows, unless it was closed by then
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Finishing before the one-second delay runs out is the closed case: the idle that follows
        // must leave no dialog behind.
        main.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
        // This fresh MainActivity still sees GPS disabled from above, so after one second its
        // latest alert must carry the location_info text.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.location_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void homeListShowsPairedLightsAndFollowsTheirFrames() throws Exception {
        // The Lights.frame arguments run: id, group, type, state, lamp, channel, battery, option,
        // status, hlOpt, fw, event. Here an SL on channel 7 in STANDBY with battery 60 and
        // firmware 1.
        Lights.pair(7, "My light", Lights.frame(ID, GROUP, Lights.SL, Lights.STANDBY, 1, 7, 60, 0, 0, 0, 1, 0));
        // An HL on channel 6 with battery 40, option 8, hlOpt 1 and firmware 2.
        Lights.pair(6, "Front", Lights.frame(ID2, GROUP, Lights.HL, Lights.NORMAL, 1, 6, 40, 8, 0, 1, 2, 0));
        // Lights.pair stamped both lights as heard now. Backdating them lets the HL row show its
        // last receive time, cut to minutes: "2020.01.02 03:04:05" becomes "2020.01.02 03:04".
        Lights.prefs().edit().putString("receive_date_7", LONG_AGO).putString("receive_date_6", LONG_AGO).commit();
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("latest.json", Context.MODE_PRIVATE)) {
            // Both types are listed at version 2. The row with firmware 1 is expected to show the
            // firmware mark, and the row with firmware 2 is expected to hide it.
            out.write("{\"067B\":{\"sl\":{\"version\":\"2\"},\"hl\":{\"version\":\"2\"}}}".getBytes());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View front = row(list, 0); // HL first
        assertEquals("Front", text(front, R.id.label));
        assertEquals(R.drawable.hl_0, image(front, R.id.deviceType));
        assertEquals("2020.01.02 03:04", text(front, R.id.textNotConnected));
        assertEquals(View.INVISIBLE, front.findViewById(R.id.firmware).getVisibility());
        View light = row(list, 1);
        assertEquals("My light", text(light, R.id.label));
        assertEquals(R.drawable.sl_0, image(light, R.id.deviceType));
        // The SL was stored in STANDBY and has not been heard since setup, so its connected text
        // is still empty.
        assertEquals("", text(light, R.id.textConnected));
        assertEquals(View.VISIBLE, light.findViewById(R.id.firmware).getVisibility());

        // A NORMAL frame switches the row to sl_on with the connected text and check mark. Battery
        // value 60 shows as "100%" with no charging icon.
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 7, 60, 0, 0, 0, 1, 0));
        // Rows are fetched again after every send, because row() builds a fresh view from the
        // adapter's current data.
        light = row(list, 1);
        assertEquals(R.drawable.sl_on, image(light, R.id.deviceType));
        assertEquals(main.getString(R.string.connected), text(light, R.id.textConnected));
        assertEquals(R.drawable.check_blue, image(light, R.id.imageView_connected));
        assertEquals("100%", text(light, R.id.betteryLevel2));
        assertEquals(R.drawable.power_darkgray_100, image(light, R.id.betteryLevel));
        assertEquals(0, image(light, R.id.betteryCharging));

        // Battery value 40 gives "50%". Together with 60 giving "100%", these are the two points
        // the display is pinned to.
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 7, 40, 0, 0, 0, 1, 0));
        assertEquals("50%", text(row(list, 1), R.id.betteryLevel2));
        assertEquals(R.drawable.power_darkgray_50, image(row(list, 1), R.id.betteryLevel));

        // In CHARGING the device icon falls back to sl_0 and the level turns green, while the
        // percentage stays at 50%.
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.CHARGING, 1, 7, 40, 0, 0, 0, 1, 0));
        light = row(list, 1);
        assertEquals(R.drawable.sl_0, image(light, R.id.deviceType));
        assertEquals(R.drawable.lightning_green, image(light, R.id.betteryCharging));
        assertEquals("50%", text(light, R.id.betteryLevel2)); // charging never shows a drop
        assertEquals(R.drawable.power_green_50, image(light, R.id.betteryLevel));
    }

    @Test
    public void silentLightIsShownOffWithItsLastReceiveTime() throws Exception {
        Lights.pair(7, "My light", Lights.frame(ID, GROUP, Lights.SL, Lights.STANDBY, 1, 7, 60, 0, 0, 0, 1, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 7, 60, 0, 0, 0, 1, 0));
        assertEquals(main.getString(R.string.connected), text(row(list, 0), R.id.textConnected));
        // This is the receive time the app stored when it heard the NORMAL frame. Its first 16
        // characters are the "yyyy.MM.dd HH:mm" shown once the light is marked off.
        String heard = Lights.prefs().getString("receive_date_7", "");

        // Only create() runs. The job is driven by calling onStartJob directly, with null
        // parameters.
        ServiceController<CheckDeviceJobService> job = Robolectric.buildService(CheckDeviceJobService.class).create();
        job.get().onStartJob(null);
        job.get().onStartJob(null); // the periodic job runs again
        // the app measures the 10 s of silence on the wall clock, which Robolectric does not fake
        Lights.await(() -> text(row(list, 0), R.id.textNotConnected).length() > 0, 14000);
        assertEquals(heard.substring(0, 16), text(row(list, 0), R.id.textNotConnected));
        assertEquals("", text(row(list, 0), R.id.textConnected));
        // With its only light marked off, the home power button shows power_off.
        assertEquals(R.drawable.power_off, image(main.getWindow().getDecorView(), R.id.powerOn));

        job.destroy(); // once stopped, the job marks no light off
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.STANDBY, 1, 7, 60, 0, 0, 0, 1, 0));
        ((Common) RuntimeEnvironment.getApplication()).bleList.get(0).setReceiveDate(LONG_AGO);
        Lights.sleep(2500);
        assertEquals("", text(row(list, 0), R.id.textNotConnected));
    }

    @Test
    public void powerButtonLongPressTurnsAllLightsOffThenOnAndDoubleTapShowsHint() throws Exception {
        // Lights.sent() reads the adapter name, so "Phone" is what it returns when the app is
        // advertising no command.
        Lights.adapter().setName("Phone");
        Lights.pair(7, "Lit", Lights.frame(ID, GROUP, Lights.SL, Lights.STANDBY, 1, 7, 60, 0, 0, 0, 1, 0));
        // The HL is paired with hlOpt 1. The comment on the later turn-on step says such an HL
        // blocks remote power.
        Lights.pair(6, "No remote power", Lights.frame(ID2, GROUP, Lights.HL, Lights.OFF, 1, 6, 60, 0, 0, 1, 1, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 7, 60, 0, 0, 0, 1, 0));
        Lights.send(Lights.frame(ID2, GROUP, Lights.HL, Lights.STANDBY, 1, 6, 60, 0, 0, 1, 1, 0));
        ImageView power = main.findViewById(R.id.powerOn);
        // The button shows poweron_g after the SL is heard NORMAL and the HL is heard in STANDBY.
        assertEquals(R.drawable.poweron_g, image(power, R.id.powerOn));

        power.performClick();
        // A single tap shows no dialog. Only the second tap opens the hint, which is dismissed
        // with its ok button.
        assertNull(ShadowDialog.getLatestDialog());
        power.performClick();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.ok).performClick();

        assertTrue(power.performLongClick());
        // The long press only starts the service. The test builds it from the intent the app
        // started and delivers two start commands, ids 1 and 2.
        ServiceController<TurnOffAllService> off = Robolectric.buildService(TurnOffAllService.class,
                Lights.startedService(TurnOffAllService.class)).create().startCommand(0, 1).startCommand(0, 2);
        // The off command "0100" is addressed to the SL. The reply echoes event 8, after which
        // advertising returns to the adapter name.
        Lights.await(() -> Lights.command(ID, GROUP, "0100").equals(Lights.sent()), 10000);
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.STANDBY, 1, 7, 60, 0, 0, 0, 1, 8));
        Lights.await(() -> "Phone".equals(Lights.sent()), 10000);
        assertEquals("Phone", Lights.sent());
        assertEquals(R.drawable.power_off, image(power, R.id.powerOn));
        // Five seconds of fake time let anything the run posted to the main looper finish before
        // the turn-on pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(power.performLongClick());
        ServiceController<TurnOnAllService> on = Robolectric.buildService(TurnOnAllService.class,
                Lights.startedService(TurnOnAllService.class)).create().startCommand(0, 1).startCommand(0, 2);
        // Turn-on sends "0101", and the reply echoes event 1.
        Lights.await(() -> Lights.command(ID, GROUP, "0101").equals(Lights.sent()), 10000);
        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 7, 60, 0, 0, 0, 1, 1));
        Lights.await(() -> "Phone".equals(Lights.sent()), 10000);
        assertEquals("Phone", Lights.sent()); // the HL that blocks remote power is left in standby
        assertEquals(R.drawable.poweron_g, image(power, R.id.powerOn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        off.destroy(); // once stopped, neither service sends a light off or on, nor ends a run
        on.destroy();
        Common common = (Common) RuntimeEnvironment.getApplication();
        // Both flags are raised by hand after the services are destroyed. 1.5 s later nothing is
        // advertised and eventOpt_isTurnOnAll is still set, so no stopped service cleared it.
        common.eventOpt_isTurnOffAll = common.eventOpt_isTurnOnAll = true;
        Lights.sleep(1500);
        assertEquals("Phone", Lights.sent());
        assertTrue(common.eventOpt_isTurnOnAll);
    }

    @Test
    public void lightResetIsDroppedFromHome() {
        Lights.pair(7, "Reset me", Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 7, 60, 0, 0, 0, 1, 0));
        Lights.pair(1, "Kept", Lights.frame(ID2, GROUP, Lights.TL, Lights.NORMAL, 1, 1, 60, 0, 0, 0, 1, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);

        // A frame from a paired id with group "000000" and channel 0 removes that light: its
        // channel keys go, count drops from 2 to 1, and only "Kept" is left in the list.
        Lights.send(Lights.frame(ID, "000000", Lights.SL, Lights.NORMAL, 1, 0, 60, 0, 0, 0, 1, 0));
        assertFalse(Lights.prefs().contains("boolDeviceChannel_7"));
        assertFalse(Lights.prefs().contains("device_name_7"));
        assertEquals(1, Lights.prefs().getInt("count", 0));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kept", text(row(list, 0), R.id.label));

        // Removing the last light brings count to 0 and hides the list. The addDevice button then
        // opens AddActivity.
        Lights.send(Lights.frame(ID2, "000000", Lights.TL, Lights.NORMAL, 1, 0, 60, 0, 0, 0, 1, 0));
        assertEquals(0, Lights.prefs().getInt("count", 0));
        assertFalse(list.isShown());
        main.findViewById(R.id.addDevice).performClick();
        assertEquals(AddActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }


    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row each call, so the view reflects the
        // data as it is now.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        // The view must be a TextView; any other view type fails the cast.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The drawable resource the image shows, or 0 for none. */
    static int image(View parent, int id) {
        ImageView view = parent.findViewById(id);
        // The shadow reports the resource id the drawable was created from, so assertions can
        // compare R.drawable constants directly.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }


}
