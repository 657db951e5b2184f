package com.dradelio.raapi;

public enum DeviceStatusType {
    UNKNOWN,
    ONLINE,
    OFFLINE,
    /** More than one answer, or the wrong type answered. */
    CONFLICT
}
