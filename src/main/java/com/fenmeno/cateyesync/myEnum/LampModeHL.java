package com.fenmeno.cateyesync.myEnum;

import com.fenmeno.cateyesync.R;

/**
 * Lamp mode of HL lights, the low nibble of frame index 13. The code is the digit sent after "3"
 * in the change-lamp command, rising in the order the lamp option bits follow.
 */
public enum LampModeHL {
    HI(1, R.string.lamp_hl_hi), MID(2, R.string.lamp_hl_mid), LOW(3, R.string.lamp_hl_low),
    HYPER_CONST(4, R.string.lamp_hl_hyper_const), FLASH(5, R.string.lamp_hl_flash);

    private final int code;
    private final int stringId;

    LampModeHL(int code, int stringId) {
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
    public static LampModeHL getLampModeHL(int code) {
        for (LampModeHL value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
