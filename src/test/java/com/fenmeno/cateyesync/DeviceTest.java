/*
 * Robolectric tests of a light's own screen and of the lamp-mode order. Lights are paired from
 * frames and the screen is opened from the home list row. Each control is checked by the command
 * Lights.sent() last reports, which begins with the AppEvent code: 01 lamp on, 02 change lamp, 04
 * option setting, 06 find me. Swiping the light's picture moves between the paired lights.
 */
package com.fenmeno.cateyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    static final String GROUP = "010100", SL_ID = "01020304", TL_ID = "0A0B0C0D", HL_ID = "05060708";

    @Before
    public void phone() {
        Start.presentPhone();
    }

    static String text(DeviceActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Drags the light's picture sideways by dx pixels and lets go. */
    static void swipe(DeviceActivity screen, int dx) {
        View picture = screen.findViewById(R.id.selectedDevice);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 500 + dx}, {MotionEvent.ACTION_UP, 500 + dx}}) {
            picture.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 300, 0));
        }
    }

    @Test
    public void lightScreenShowsTheLightAndSendsItsCommands() {
        Lights.pair(1, "Kinetic", Lights.frame(TL_ID, GROUP, Lights.TL, Lights.STANDBY, 1, 1, 80, 1, 0, 0, 1, 0));
        Lights.pair(2, "Wearable", Lights.frame(SL_ID, GROUP, Lights.SL, Lights.NORMAL, 1, 2, 40, 0, 0, 0, 1, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        ActivityController<DeviceActivity> shown = Robolectric.buildActivity(DeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        DeviceActivity screen = shown.get();

        assertEquals("Wearable", text(screen, R.id.textView_name));
        // Row 1 is the SL light Wearable, shown in HI mode because the frame's lamp field is 1.
        assertEquals(screen.getString(LampMode.HI.getStringId()), text(screen, R.id.textView_lampMode));
        assertEquals("50%", text(screen, R.id.batteryIndicate));
        assertEquals(screen.getString(R.string.connected), text(screen, R.id.textConnected));
        screen.findViewById(R.id.imageView_powerOn).performLongClick();
        assertEquals(Lights.command(SL_ID, GROUP, "0100"), Lights.sent());
        screen.findViewById(R.id.lamp_mode).performClick();
        // The lamp mode steps from HI to LOW, so the change-lamp code 02 is followed by LOW's code
        // 2.
        assertEquals(Lights.command(SL_ID, GROUP, "0202"), Lights.sent());
        screen.findViewById(R.id.switch_modeSync).performClick();
        assertEquals(Lights.command(SL_ID, GROUP, "0420"), Lights.sent());
        screen.findViewById(R.id.switch_kinetic).performClick();
        assertEquals(Lights.command(SL_ID, GROUP, "0410"), Lights.sent());

        swipe(screen, -300);
        assertEquals("Kinetic", text(screen, R.id.textView_name));
        screen.findViewById(R.id.setting).performClick();
        // The settings intent carries the list position of the light now shown, which is 0 after
        // the swipe.
        assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("position", -1));
        // Going to settings and back must keep the swiped-to light on screen.
        shown.pause().stop().restart().start().resume(); // back from the light's settings
        assertEquals("Kinetic", text(screen, R.id.textView_name));
        screen.findViewById(R.id.imageView_findMe).performClick();
        String findMe = Lights.command(TL_ID, GROUP, "06");
        assertEquals(findMe, Lights.sent());
        // After ten seconds on the main looper, a different command has replaced find me.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotEquals(findMe, Lights.sent());
        swipe(screen, 450);
        assertEquals("Wearable", text(screen, R.id.textView_name));
    }

    /**
     * HL, TL and SL lights that report extra option bits each get an option command back. After
     * the long press on the home power button, the same HL frame gets none.
     */
    @Test
    public void lightsReportingHeldOptionBitsAreToldToClearThemExceptDuringTurnOffAll() {
        Lights.pair(1, "Kinetic", Lights.frame(TL_ID, GROUP, Lights.TL, Lights.NORMAL, 1, 1, 80, 0, 0, 0, 1, 0));
        Lights.pair(2, "Head", Lights.frame(HL_ID, GROUP, Lights.HL, Lights.NORMAL, 1, 2, 80, 0, 0, 0x21, 1, 0));
        Lights.pair(3, "Wearable", Lights.frame(SL_ID, GROUP, Lights.SL, Lights.NORMAL, 1, 3, 80, 0, 0, 0, 1, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        String hlHolding = Lights.frame(HL_ID, GROUP, Lights.HL, Lights.NORMAL, 1, 2, 80, 0x1E, 0, 0x21, 1, 0);
        Lights.send(hlHolding);
        assertEquals(Lights.command(HL_ID, GROUP, "040A"), Lights.sent());
        Lights.send(Lights.frame(TL_ID, GROUP, Lights.TL, Lights.NORMAL, 1, 1, 80, 0x37, 0, 0, 1, 0));
        assertEquals(Lights.command(TL_ID, GROUP, "0431"), Lights.sent());
        Lights.send(Lights.frame(SL_ID, GROUP, Lights.SL, Lights.NORMAL, 1, 3, 80, 0x36, 0, 0, 1, 0));
        String slCleared = Lights.command(SL_ID, GROUP, "0432");
        assertEquals(slCleared, Lights.sent());

        main.findViewById(R.id.powerOn).performLongClick();
        Lights.send(hlHolding);
        assertEquals(slCleared, Lights.sent());
    }

    /**
     * From FLASH the SL steps through RAPID, GROUP and DAYTIME, then wraps to HI, skipping OFF; a
     * light in OFF stays in OFF. An HL light steps only through the modes its hlOpt field enables.
     * With 0x2D, HI goes to LOW, then HYPER_CONST, then back to HI. With 0x24, LOW is the only
     * mode, so it returns LOW.
     */
    @Test
    public void lampModeStepsThroughTheModesAndTheEnabledHlModes() {
        LampMode mode = LampMode.FLASH;
        for (LampMode next : new LampMode[]{LampMode.RAPID, LampMode.GROUP, LampMode.DAYTIME, LampMode.HI, LampMode.LOW, LampMode.FLASH}) {
            assertEquals(next, mode = Common.nextLampMode(light(Lights.SL, mode.getCode(), 0)));
        }
        assertEquals(LampMode.OFF, Common.nextLampMode(light(Lights.SL, 0, 0)));

        LampModeHL hl = LampModeHL.HI;
        for (LampModeHL next : new LampModeHL[]{LampModeHL.LOW, LampModeHL.HYPER_CONST, LampModeHL.HI}) {
            SmartLight light = light(Lights.HL, hl.getCode(), 0x2D);
            assertEquals(next, hl = Common.nextLampModeHL(light, Common.getLmapModeHLList(light)));
        }
        SmartLight lowOnly = light(Lights.HL, LampModeHL.LOW.getCode(), 0x24);
        assertEquals(LampModeHL.LOW, Common.nextLampModeHL(lowOnly, Common.getLmapModeHLList(lowOnly)));
    }

    /**
     * Builds a SmartLight straight from a frame with init, without pairing or a screen. The id is
     * SL_ID whatever the type.
     */
    static SmartLight light(int type, int lamp, int hlOpt) {
        SmartLight light = new SmartLight();
        light.init(Lights.frame(SL_ID, GROUP, type, Lights.NORMAL, lamp, 1, 80, 0, 0, hlOpt, 1, 0));
        return light;
    }
}
