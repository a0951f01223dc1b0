/*
 * Robolectric tests of pairing lights from the add screen, and of the commands and channels Common
 * produces. Tapping a row's add control advertises "11" plus the app's group and a channel to that
 * light, and Lights.sent() shows what is being advertised. A reply from the asked light carrying
 * that group and lamp HI completes pairing, and the light's entries are saved under "DataSave".
 * Other tests call Common directly on SmartLight objects built from frames, checking each
 * command's code and how free channels are chosen.
 */
package com.fenmeno.cateyesync;

import static com.fenmeno.cateyesync.Lights.HL;
import static com.fenmeno.cateyesync.Lights.NORMAL;
import static com.fenmeno.cateyesync.Lights.SL;
import static com.fenmeno.cateyesync.Lights.TL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeno.cateyesync.myEnum.LampMode;
import com.fenmeno.cateyesync.myEnum.LampModeHL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * NONE is the group an unpaired light reports.
     */
    static final String SL_ID = "01020304", TL_ID = "05060708", HL_ID = "090A0B0C", NONE = "000000";
    /**
     * PARING_REQUEST is the event every test frame echoes; it matches the "11" code that starts a
     * pairing request.
     */
    static final int HI = 1, LOW = 2, PARING_REQUEST = 0x11;

    SharedPreferences prefs;

    @Before
    public void phone() {
        Start.presentPhone();
        // With this name set, Lights.sent() returns "My phone" whenever no command is being
        // advertised.
        Lights.adapter().setName("My phone");
        // These are the same preferences Lights.prefs() returns.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
    }

    /** A light's frame in the given group, lamp and channel, echoing the pairing request. */
    static String frame(String id, String group, int type, int lamp, int channel) {
        // The other fields are fixed: battery 60, firmware 1, and option, status and hlOpt 0.
        return Lights.frame(id, group, type, NORMAL, lamp, channel, 60, 0, 0, 0, 1, PARING_REQUEST);
    }

    /** The add screen opened by the home screen's add button, with one unpaired light of each type heard. */
    AddActivity addScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.addDevice_main).performClick();
        AddActivity add = Robolectric.buildActivity(AddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The three lights are heard unpaired, with group NONE and channel 0, in the order SL, TL,
        // HL.
        Lights.send(frame(SL_ID, NONE, SL, HI, 0));
        Lights.send(frame(TL_ID, NONE, TL, HI, 0));
        Lights.send(frame(HL_ID, NONE, HL, HI, 0));
        return add;
    }

    static View row(AddActivity add, int position) {
        ListView list = add.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void pairALightFromTheAddScreen() {
        AddActivity add = addScreen();
        // The list does not follow arrival order: the HL comes first as "SYNC CORE", then the TL
        // and then the SL.
        assertEquals("SYNC CORE", text(row(add, 0), R.id.label));
        assertEquals("SYNC KINETIC", text(row(add, 1), R.id.label));
        assertEquals("SYNC WEARABLE", text(row(add, 2), R.id.label));

        View hl = row(add, 0);
        hl.findViewById(R.id.add_click).performClick();
        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(request.isShowing());
        // The app's six-character group is read only after the tap.
        String group = prefs.getString("groupId", "");
        assertEquals(6, group.length());
        // The HL is asked for channel 07, the high end, while the command is still addressed with
        // group NONE.
        assertEquals(Lights.command(HL_ID, NONE, "11" + group + "07"), Lights.sent());

        // The HL replies with the app's group, lamp HI and channel 7. That completes pairing: the
        // request dialog closes, the light's keys are saved and count becomes 1.
        String reply = frame(HL_ID, group, HL, HI, 7);
        Lights.send(reply);
        assertFalse(request.isShowing());
        assertTrue(prefs.getBoolean("boolDeviceChannel_7", false));
        assertEquals(reply, prefs.getString("lastData_7", null));
        assertFalse(prefs.getString("paring_date_7", "").isEmpty());
        // The stored name is the label the add list showed.
        assertEquals("SYNC CORE", prefs.getString("device_name_7", null));
        assertEquals(1, prefs.getInt("count", 0));
        assertEquals("\u2713", text(hl, R.id.add));
        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(complete != request && complete.isShowing());
        assertNull(complete.findViewById(R.id.ok));
        // The completion dialog has no ok button and has closed itself by 1200 ms. A second dialog
        // then waits for ok.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(complete.isShowing());
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second.isShowing());
        second.findViewById(R.id.ok).performClick();
        assertFalse(second.isShowing());

        row(add, 2).findViewById(R.id.add_click).performClick();
        request = ShadowAlertDialog.getLatestAlertDialog();
        // The SL gets channel 06 because 7 now belongs to the HL. Cancelling the request
        // advertises "12" to the same light.
        assertEquals(Lights.command(SL_ID, NONE, "11" + group + "06"), Lights.sent());
        request.findViewById(R.id.cancel).performClick();
        assertEquals(Lights.command(SL_ID, NONE, "12"), Lights.sent());
        assertFalse(request.isShowing());

        // a request made later is left running when the cancelled one's minute is up, then stops on its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        row(add, 1).findViewById(R.id.add_click).performClick();
        // The TL is asked for channel 01, from the low end.
        String tlRequest = Lights.command(TL_ID, NONE, "11" + group + "01");
        assertEquals(tlRequest, Lights.sent());
        // The time is now 70 s after the cancel, past its minute, yet the TL request is still
        // being advertised. Twenty seconds later, 60 s after the TL request, it has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(tlRequest, Lights.sent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNotEquals(tlRequest, Lights.sent());
    }

    @Test
    public void commandFramesCarryIdGroupAndCode() {
        Common common = (Common) RuntimeEnvironment.getApplication();
        common.SetContext(common);
        // Common is given its context and initialised before its advertise methods are called.
        common.init();
        String group = "010100";
        SmartLight sl = new SmartLight(), hl = new SmartLight(), hl32 = new SmartLight();
        sl.init(frame(SL_ID, group, SL, HI, 7));
        hl.init(frame(HL_ID, group, HL, HI, 6));
        // This HL frame carries hlOpt 32.
        hl32.init(Lights.frame(HL_ID, group, HL, NORMAL, HI, 6, 60, 0, 0, 32, 1, 0));

        common.advertiseTurnOn(sl);
        assertEquals(Lights.command(SL_ID, group, "0101"), Lights.sent());
        common.advertiseTurnOff(sl);
        assertEquals(Lights.command(SL_ID, group, "0100"), Lights.sent());
        common.advertiseChangeLampMode(sl, LampMode.FLASH);
        assertEquals(Lights.command(SL_ID, group, "0203"), Lights.sent());
        common.advertiseChangeLampMode(hl, LampModeHL.HYPER_CONST);
        assertEquals(Lights.command(HL_ID, group, "0204"), Lights.sent());
        // The option goes out as one byte: 5 gives "0405" and 0x25 gives "0425".
        common.advertiseUpdateDeviceOption(sl, 5);
        assertEquals(Lights.command(SL_ID, group, "0405"), Lights.sent());
        common.advertiseUpdateDeviceOption(sl, 0x25);
        assertEquals(Lights.command(SL_ID, group, "0425"), Lights.sent());
        common.eventOpt_isHL_HIGH = true;
        common.eventOpt_isHL_LOW = true;
        // With both HL lamp flags set, the HL with stored option 0 is sent "0525".
        common.advertiseUpdateHLLampOption(hl);
        assertEquals(Lights.command(HL_ID, group, "0525"), Lights.sent());
        common.advertiseFindMe(sl);
        assertEquals(Lights.command(SL_ID, group, "06"), Lights.sent());
        common.advertiseUnparing(sl);
        assertEquals(Lights.command(SL_ID, group, "07"), Lights.sent());
        common.advertiseParingCancel(sl);
        assertEquals(Lights.command(SL_ID, group, "12"), Lights.sent());

        // With no HL lamp mode left on, the option (0, or only bit 32) is not sent.
        common.stopAdvertise();
        common.eventOpt_isHL_HIGH = false;
        common.eventOpt_isHL_LOW = false;
        common.advertiseUpdateHLLampOption(hl);
        common.advertiseUpdateHLLampOption(hl32);
        assertEquals("My phone", Lights.sent());
    }

    @Test
    public void channelsFillTLFromTheLowEndOthersFromTheHighEnd() {
        Common common = (Common) RuntimeEnvironment.getApplication();
        SmartLight sl = new SmartLight(), tl = new SmartLight(), hl = new SmartLight();
        sl.init(frame(SL_ID, NONE, SL, HI, 0));
        tl.init(frame(TL_ID, NONE, TL, HI, 0));
        hl.init(frame(HL_ID, NONE, HL, HI, 0));
        // With no channel used, the TL takes 1 and the SL takes 7.
        assertEquals(1, common.getNextDeviceChannel(tl, prefs));
        assertEquals(7, common.getNextDeviceChannel(sl, prefs));

        prefs.edit().putBoolean("boolDeviceChannel_1", true).putBoolean("boolDeviceChannel_2", true)
                .putBoolean("boolDeviceChannel_7", true).commit();
        // With 1, 2 and 7 taken, the TL moves up to 3 and the HL down to 6.
        assertEquals(3, common.getNextDeviceChannel(tl, prefs));
        assertEquals(6, common.getNextDeviceChannel(hl, prefs));

        for (int i = 1; i <= 7; i++) prefs.edit().putBoolean("boolDeviceChannel_" + i, true).commit();
        // With all seven channels taken, each type falls back to its end: 1 for the TL and 7 for
        // the SL.
        assertEquals(1, common.getNextDeviceChannel(tl, prefs));
        assertEquals(7, common.getNextDeviceChannel(sl, prefs));
    }

    @Test
    public void onlyTheAskedLightInTheAppsGroupWithHiCompletesPairing() {
        String group = "030400";
        // A group already saved is used in the request and left unchanged.
        prefs.edit().putString("groupId", group).commit();
        AddActivity add = addScreen();
        row(add, 1).findViewById(R.id.add_click).performClick();
        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Lights.command(TL_ID, NONE, "11" + group + "01"), Lights.sent());
        assertEquals(group, prefs.getString("groupId", ""));

        // Four wrong replies keep the dialog open and count at 0: a different light, the asked
        // light with NONE, the asked light with another group, and the asked light with lamp LOW.
        Lights.send(frame(SL_ID, group, SL, HI, 1));
        Lights.send(frame(TL_ID, NONE, TL, HI, 1));
        Lights.send(frame(TL_ID, "050600", TL, HI, 1));
        Lights.send(frame(TL_ID, group, TL, LOW, 1));
        assertTrue(request.isShowing());
        assertEquals(0, prefs.getInt("count", 0));

        // Only the TL with the app's group and lamp HI completes pairing, on channel 1.
        Lights.send(frame(TL_ID, group, TL, HI, 1));
        assertFalse(request.isShowing());
        assertEquals(1, prefs.getInt("count", 0));
        assertEquals("SYNC KINETIC", prefs.getString("device_name_1", null));
    }
}
