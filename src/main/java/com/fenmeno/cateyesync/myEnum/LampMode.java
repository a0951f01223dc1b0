package com.fenmeno.cateyesync.myEnum;

import com.fenmeno.cateyesync.R;

/**
 * Lamp mode of SL and TL lights, frame index 13. The code is the digit sent after "3" in the
 * change-lamp command.
 */
public enum LampMode {
    OFF(0, R.string.lamp_off), HI(1, R.string.lamp_hi), LOW(2, R.string.lamp_low), FLASH(3, R.string.lamp_flash),
    RAPID(4, R.string.lamp_rapid), GROUP(5, R.string.lamp_group), DAYTIME(6, R.string.lamp_daytime);

    private final int code;
    private final int stringId;

    LampMode(int code, int stringId) {
        this.code = code;
        this.stringId = stringId;
    }

    public int getCode() {
        return code;
    }

    public int getStringId() {
        return stringId;
    }

    /**
     * The constant whose code equals the frame value, or null when there is none.
     */
    public static LampMode getLampMode(int code) {
        for (LampMode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
