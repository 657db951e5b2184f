package com.dradelio.raapi;

/** Route of a memory transfer. */
public enum TransferOption {
    AUTO,
    NFC,
    WIRED,
    WIRELESS,
    /** Wired when possible, otherwise wireless. */
    WIRELESSORWIRELESS,
    /** The control device's own memory. */
    CONTROL,
    /** Through a Raklink box. */
    RAK485
}
