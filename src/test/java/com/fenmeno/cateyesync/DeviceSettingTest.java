/*
 * Robolectric tests of the light settings screen, reached as a user would reach it: the home list
 * row, the light's screen, then its settings button. Each test pairs lights from frames, works the
 * switches, spinners and text fields, and checks three things: the command Lights.sent() last
 * reports, the per-channel SharedPreferences keys, and the services or screens started. Commands
 * begin with the AppEvent code: 04 for option settings and 07 for unpair.
 */
package com.fenmeno.cateyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {

    static final String GROUP = "010100", TL_ID = "0A0B0C0D", HL_ID = "01020304";

    @Before
    public void phone() {
        Start.presentPhone();
    }



    /** Home, tap the row, then the settings button of the light's screen. */
    static DeviceSettingActivity openSettings(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, row, row);
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        device.findViewById(R.id.setting).performClick();
        return Robolectric.buildActivity(DeviceSettingActivity.class, shadowOf(device).getNextStartedActivity()).setup().get();
    }


    @Test
    public void tlEmergencyAlertIsSetWithContactDelayAndSensitivity() {
        // Set before pairing, so the screen opens showing this contact and timer position 2, with
        // the alert switch enabled.
        Lights.prefs().edit().putString("contact_2", "09012345678").putInt("timerPos_2", 2).commit();
        Lights.pair(2, "Tail", Lights.frame(TL_ID, GROUP, Lights.TL, Lights.NORMAL, 1, 2, 80, 1, 0, 0, 1, 0));
        DeviceSettingActivity screen = openSettings(0);
        EditText contact = screen.findViewById(R.id.emergency_contact);
        Switch alert = screen.findViewById(R.id.switch_emergency_alert);
        Spinner timer = screen.findViewById(R.id.spinner_timer), sensitivity = screen.findViewById(R.id.spinner_sensitivity);
        assertEquals("09012345678", contact.getText().toString());
        assertEquals(2, timer.getSelectedItemPosition());
        assertTrue(alert.isEnabled());

        alert.performClick(); // the light's other option bit 0x01 stays set on and off
        assertEquals(Lights.command(TL_ID, GROUP, "0403"), Lights.sent());
        // Turning the alert on also starts EmergencyJobService.
        assertNotNull(Lights.startedService(EmergencyJobService.class));

        // Emptying the contact on its own turns the alert off, disables the switch and sends the
        // option frame without the alert.
        contact.setText("");
        assertFalse(alert.isChecked());
        assertFalse(alert.isEnabled());
        assertEquals(Lights.command(TL_ID, GROUP, "0401"), Lights.sent());
        contact.setText("09087654321");
        // The new contact is saved as it is typed, with no save step.
        assertEquals("09087654321", Lights.prefs().getString("contact_2", null));
        assertTrue(alert.isEnabled());
        alert.performClick();
        alert.performClick();
        // Switching on and then off again ends at the same frame that clearing the contact sent.
        assertEquals(Lights.command(TL_ID, GROUP, "0401"), Lights.sent());

        timer.setSelection(1);
        sensitivity.setSelection(2);
        // Spinner selections reach their listeners through the main looper, so it is idled before
        // timerPos_2 and sensitivityPos_2 are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Lights.prefs().getInt("timerPos_2", -1));
        assertEquals(2, Lights.prefs().getInt("sensitivityPos_2", -1));

        ((Switch) screen.findViewById(R.id.switch_kinetic_indivisual_mode)).performClick();
        assertEquals(Lights.command(TL_ID, GROUP, "0405"), Lights.sent());
    }

    @Test
    public void hlKineticSyncAndIndividualModeSendTheirFrames() {
        Lights.pair(1, "Kinetic", Lights.frame(TL_ID, GROUP, Lights.TL, Lights.KINETIC, 1, 1, 80, 1, 0, 0, 1, 0));
        Lights.pair(2, "Head", Lights.frame(HL_ID, GROUP, Lights.HL, Lights.NORMAL, 1, 2, 80, 0, 0, 0x21, 1, 0));
        // Row 0 opens the HL light here, as the commands addressed to HL_ID show.
        DeviceSettingActivity screen = openSettings(0);

        ((Switch) screen.findViewById(R.id.switch_kinetic_sync)).performClick();
        assertEquals(Lights.command(HL_ID, GROUP, "0410"), Lights.sent());
        ((Switch) screen.findViewById(R.id.switch_kinetic_indivisual_mode)).performClick();
        assertEquals(Lights.command(HL_ID, GROUP, "0404"), Lights.sent());
    }

    @Test
    public void hlRemotePowerAsksFirstAndIsDimmedUntilReportedWhileOneLampModeStaysOn() {
        String frame = Lights.frame(HL_ID, GROUP, Lights.HL, Lights.NORMAL, 1, 2, 80, 0, 0, 0x21, 1, 0);
        Lights.pair(2, "Head", frame);
        DeviceSettingActivity screen = openSettings(0);
        String before = Lights.sent();
        Switch high = screen.findViewById(R.id.switch_hl_mode_high);
        // The HL mode switch changes only the screen; no new command is sent.
        high.performClick();
        assertTrue(high.isChecked());
        assertEquals(before, Lights.sent());

        Switch remote = screen.findViewById(R.id.switch_allow_remote_power);
        // Remote power asks first: no frame goes out until the dialog is confirmed, and cancelling
        // leaves the switch off.
        remote.performClick();
        assertEquals(before, Lights.sent());
        ShadowDialog.getLatestDialog().cancel(); // back key
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(remote.isChecked());
        remote.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(Lights.command(HL_ID, GROUP, "0408"), Lights.sent());
        // After confirming, the switch stays at half alpha until a frame from the light reports
        // the setting.
        assertEquals(0.5f, remote.getAlpha(), 0);
        Lights.send(Lights.frame(HL_ID, GROUP, Lights.HL, Lights.NORMAL, 1, 2, 80, 8, 0, 0x21, 1, 4));
        assertEquals(1.0f, remote.getAlpha(), 0);
    }

    @Test
    public void renameSavesTheNameShownOnSettingsAndHome() {
        Lights.pair(2, "Head", Lights.frame(HL_ID, GROUP, Lights.HL, Lights.NORMAL, 1, 2, 80, 0, 0, 0x21, 1, 0));
        DeviceSettingActivity screen = openSettings(0);
        screen.findViewById(R.id.name).performClick();
        // The rename screen is opened from the intent the settings screen started, and its back
        // button both saves the name and returns to settings.
        DeviceNameSettingActivity rename = Robolectric.buildActivity(DeviceNameSettingActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        EditText edit = rename.findViewById(R.id.name_edit);
        assertEquals("Head", edit.getText().toString());
        edit.setText("Front");
        rename.findViewById(R.id.back).performClick();

        assertEquals("Front", Lights.prefs().getString("device_name_2", null));
        screen = Robolectric.buildActivity(DeviceSettingActivity.class, shadowOf(rename).getNextStartedActivity()).setup().get();
        assertEquals("Front", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listView);
        assertEquals("Front", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.label)).getText().toString());
    }

    @Test
    public void deleteRemovesTheLightAndUnpairsItUntilItLeavesTheGroup() {
        String frame = Lights.frame(HL_ID, GROUP, Lights.HL, Lights.NORMAL, 1, 2, 80, 0, 0, 0x21, 1, 0);
        Lights.pair(2, "Head", frame);
        DeviceSettingActivity screen = openSettings(0);
        screen.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();

        // Deleting clears the channel's paired flag, last frame and name, and sets the count back
        // to 0.
        assertFalse(Lights.prefs().contains("boolDeviceChannel_2") || Lights.prefs().contains("lastData_2") || Lights.prefs().contains("device_name_2"));
        assertEquals(0, Lights.prefs().getInt("count", -1));
        String unpair = Lights.command(HL_ID, GROUP, "07");
        assertEquals(unpair, Lights.sent());
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        // Setting the adapter name replaces what Lights.sent() returns, so "phone" afterwards
        // means no command went out.
        Lights.adapter().setName("phone");
        // The deleted light still reports the group, so the unpair command is sent again.
        Lights.send(frame);
        assertEquals(unpair, Lights.sent());
        // Once the light reports group 000000 and channel 0, it has left the group, and its next
        // frame gets no reply.
        Lights.send(Lights.frame(HL_ID, "000000", Lights.HL, Lights.NORMAL, 1, 0, 80, 0, 0, 0x21, 1, 0));
        Lights.adapter().setName("phone");
        Lights.send(frame);
        assertEquals("phone", Lights.sent());
    }
}
