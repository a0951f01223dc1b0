package com.fenmeno.cateyesync.myEnum;

/**
 * The leader command of frame index 11. The app reads no value of it.
 */
public enum LeaderCmd {
    ;

    private final int code;

    LeaderCmd(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant whose code equals the frame value, or null when there is none.
     */
    public static LeaderCmd getLeaderCmd(int code) {
        for (LeaderCmd value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
