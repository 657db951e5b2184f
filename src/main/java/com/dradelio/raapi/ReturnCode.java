package com.dradelio.raapi;

/** Result of a firmware upgrade; the *_SOFT and -1 codes are produced by this software. */
public enum ReturnCode {
    FLASHOK(1),
    RC_TIMEOUT(2),
    FAILED_TO_READ_EEPROM(-1),
    STILL_RUNNING(-1),
    FAILED_DEVICE_VERIFY_SOFT(-1),
    FAILED_TO_CLEAR_STATUS(-1),
    UNKNOWN_ERROR_SOFT(-1),
    WRONG_DEVICE_SOFT(-1);

    private final int code;

    ReturnCode(int code) {
        this.code = code;
    }

    /** The return code of a device status byte; UNKNOWN_ERROR_SOFT when not known. */
    public static ReturnCode findCode(int code) {
        for (ReturnCode rc : values()) {
            if (rc.code >= 0 && rc.code == code) {
                return rc;
            }
        }
        return UNKNOWN_ERROR_SOFT;
    }
}
