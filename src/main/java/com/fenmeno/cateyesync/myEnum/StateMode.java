package com.fenmeno.cateyesync.myEnum;

/**
 * A light's power state, frame index 12.
 */
public enum StateMode {
    OFF(0), NORMAL(1), KINETIC(2), BATTERY_SAFE(3), CHARGING(4), STANDBY(5);

    private final int code;

    StateMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant whose code equals the frame value, or null when there is none.
     */
    public static StateMode getStateMode(int code) {
        for (StateMode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
