package com.dradelio.raapi;

import com.dradelio.raapi.structures.DeviceAddress;

/** A memory location of a device: count records of length bytes from address in source. */
public interface TransferLocation {

    int getAddress();

    /** Bytes per record. */
    int getLength();

    /** Number of records. */
    int getCount();

    EEPROMSource getSource();

    /** Section name; "name" marks the optional name section. */
    String getDescription();

    /** Added to the address when NFCInternal is read or written as External. */
    int getNfcOffsetAmount();

    Class<? extends DeviceAddress> getDataClass();
}
