package com.dradelio.raapi;

/** What a control device supports (ControlDevice.isCapable). */
public enum ControlDeviceAbility {
    RAW_DATA,
    /** The device is a ControlDeviceCommands. */
    SEND_COMMAND,
    /** The device is a ControlDeviceNfc. */
    SEND_NFC,
    WEBSOCKET,
    PRIMARY,
    /** The device is a ControlDeviceWired. */
    CAN_BUS,
    RECEIVE_WIRELESS,
    DISABLE_RATE,
    HTTP_TRANSFER,
    DOWNLOAD
}
