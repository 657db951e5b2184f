package com.dradelio.raapi;

import java.util.concurrent.atomic.AtomicBoolean;

/** A control device with an NFC reader. */
public interface ControlDeviceNfc {

    NfcAdopter checkNFC(Device device) throws TransferFailException;

    /** false = not written. */
    boolean putNfcEeprom(int address, byte[] data, int length, AtomicBoolean cancelled) throws TransferFailException;

    byte[] readNfcEeprom(int address, int length, AtomicBoolean cancelled) throws TransferFailException;

    /** UID of the tag in the reader field; null when none. */
    String getCurrentUid();
}
