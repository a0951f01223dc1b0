package com.fenmeno.cateyesync.myEnum;

/**
 * The command the app last sent, which a light echoes at frame index 20 once it has acted on it.
 * DOUBLE_CLICK is never sent: it marks the tap-and-hold hint.
 */
public enum AppEvent {
    LAMP_ON(1), CHANGE_LAMP(2), DOUBLE_CLICK(3), UPDATE_OPTION_SETTING(4), UPDATE_OPTION_SETTING_HL(5),
    FIND_ME(6), UNPAIR_DEVICE(7), LAMP_OFF(8), PARING_REQUEST(0x11), PARING_CANCEL(0x12);

    private final int code;

    AppEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant whose code equals the frame value, or null when there is none.
     */
    public static AppEvent getAppEvent(int code) {
        for (AppEvent value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
