/*
 * Robolectric tests of SmartLight. Frames built by Lights.frame are parsed with init, and the
 * tests check each parsed field and the battery percentage from getBatteryIngicate. The percentage
 * depends on device type, state, lamp-mode byte, last lamp mode and the two charge status bits.
 */
package com.fenmeno.cateyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmeno.cateyesync.myEnum.AppEvent;
import com.fenmeno.cateyesync.myEnum.DeviceType;
import com.fenmeno.cateyesync.myEnum.LampMode;
import com.fenmeno.cateyesync.myEnum.LampModeHL;
import com.fenmeno.cateyesync.myEnum.StateMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartLightTest {

    /**
     * Fixes the id, group, channel, option and other frame fields, and varies only the type,
     * state, lamp byte, battery level and status.
     */
    static SmartLight light(int type, int state, int lamp, int battery, int status) {
        SmartLight light = new SmartLight();
        light.init(Lights.frame("01020304", "010100", type, state, lamp, 1, battery, 0, status, 0, 1, 0));
        return light;
    }

    @Test
    public void initReadsEveryFieldOfTheFrame() {
        SmartLight light = new SmartLight();
        // Every field gets a distinct value, so a field read from the wrong place would fail.
        light.init(Lights.frame("0A1B2C3D", "4F0102", Lights.TL, Lights.KINETIC, 4, 9, -16, 0x25, -3, 0x1F, 12, 8));
        assertEquals("0A1B2C3D", light.getDeviceId());
        assertEquals("4F0102", light.getGropuId());
        assertEquals(DeviceType.TL, light.getDeviceType());
        assertEquals(StateMode.KINETIC, light.getSteteMode());
        assertEquals(LampMode.RAPID, light.getLampMode());
        assertEquals(9, light.getDeviceChannel());
        assertEquals(-16, light.getBatteryLevel()); // a character below '0' reads negative
        assertEquals(0x25, light.getDeviceOption());
        assertEquals(-3, light.getDeviceStatus());
        assertEquals(0x1F, light.getLampOptHL());
        assertEquals(12, light.getFwVer());
        // A freshly parsed light reports LAMP_OFF.
        assertEquals(AppEvent.LAMP_OFF, light.getAppEvent());

        // the lamp-mode byte: whole value for LampMode, low nibble for LampModeHL, bit 0x20 for DB_HI
        light = light(Lights.HL, Lights.NORMAL, 0x23, 40, 0);
        // The whole byte 0x23 matches no LampMode, while its low nibble 3 gives LOW and bit 0x20
        // sets DB_HI.
        assertNull(light.getLampMode());
        assertEquals(LampModeHL.LOW, light.getLampModeHL());
        assertTrue(light.isDB_HI());
        light = light(Lights.SL, Lights.NORMAL, 0x02, 40, 0);
        // Byte 0x02 gives LOW as a whole value, MID as a low nibble, and no DB_HI.
        assertEquals(LampMode.LOW, light.getLampMode());
        assertEquals(LampModeHL.MID, light.getLampModeHL());
        assertFalse(light.isDB_HI());
    }

    @Test
    public void batteryIndicateDependsOnTypeStateAndLampMode() {
        // one level, graded by each type's table
        assertEquals(40, light(Lights.SL, Lights.NORMAL, 1, 39, 0).getBatteryIngicate());
        assertEquals(20, light(Lights.TL, Lights.NORMAL, 1, 39, 0).getBatteryIngicate());
        assertEquals(50, light(Lights.HL, Lights.NORMAL, 1, 39, 0).getBatteryIngicate());
        // charging has its own tables
        assertEquals(60, light(Lights.SL, Lights.CHARGING, 1, 45, 0).getBatteryIngicate());
        assertEquals(50, light(Lights.TL, Lights.CHARGING, 1, 45, 0).getBatteryIngicate());
        assertEquals(60, light(Lights.HL, Lights.CHARGING, 1, 45, 0).getBatteryIngicate());

        // running and OFF states use the current lamp mode; the others the last one, else HI
        assertEquals(30, light(Lights.SL, Lights.NORMAL, 2, 39, 0).getBatteryIngicate());
        assertEquals(30, light(Lights.SL, Lights.OFF, 2, 39, 0).getBatteryIngicate());
        SmartLight standby = light(Lights.SL, Lights.STANDBY, 2, 39, 0);
        // STANDBY ignores the current byte 2 and, with no last mode set, grades like byte 1.
        assertEquals(40, standby.getBatteryIngicate());
        standby.setLastLampMode(LampMode.LOW);
        // Once the last mode is LOW, standby grades 30, the same as a running light in LOW.
        assertEquals(30, standby.getBatteryIngicate());

        // HL: DB_HI forces the HI table while running
        assertEquals(20, light(Lights.HL, Lights.NORMAL, 0x03, 37, 0).getBatteryIngicate());
        assertEquals(30, light(Lights.HL, Lights.NORMAL, 0x23, 37, 0).getBatteryIngicate());
        SmartLight hlStandby = light(Lights.HL, Lights.STANDBY, 0x03, 37, 0);
        // With no last HL mode, standby uses HI and grades 30; a last mode of LOW brings it to 20.
        assertEquals(30, hlStandby.getBatteryIngicate());
        hlStandby.setLastLampModeHL(LampModeHL.LOW);
        assertEquals(20, hlStandby.getBatteryIngicate());
    }

    @Test
    public void fullChargeNeedsBothStatusBits() {
        for (int type : new int[]{Lights.SL, Lights.TL, Lights.HL}) {
            // Status 0x06 has both bits, giving 100 while charging at level 52 for every type.
            SmartLight full = light(type, Lights.CHARGING, 1, 52, 0x06);
            assertEquals(100, full.getBatteryIngicate());
            // The full reading leaves the last indicate at 0.
            assertEquals(0, full.getLastBatteryIndicate());
            for (int status : new int[]{0x02, 0x04}) {
                SmartLight almost = light(type, Lights.CHARGING, 1, 52, status);
                // Either bit alone caps the reading at 90, and that 90 is kept as the last
                // indicate.
                assertEquals(90, almost.getBatteryIngicate());
                assertEquals(90, almost.getLastBatteryIndicate());
            }
        }
    }
}
