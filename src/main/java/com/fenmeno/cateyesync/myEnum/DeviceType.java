package com.fenmeno.cateyesync.myEnum;

/**
 * The kind of light, frame index 10. getValue() in lower case is its key in latest.json. A value
 * of no known light gives DUMMY, which the pairing list hides.
 */
public enum DeviceType {
    DUMMY(0, "DUMMY"), SL(1, "SL"), TL(2, "TL"), HL(3, "HL");

    private final int code;
    private final String value;

    DeviceType(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant whose code equals the frame value, or DUMMY when there is none.
     */
    public static DeviceType getDeviceType(int code) {
        for (DeviceType value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return DUMMY;
    }
}
