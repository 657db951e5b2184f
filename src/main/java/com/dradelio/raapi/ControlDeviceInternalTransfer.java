package com.dradelio.raapi;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Access to the memory of the control device itself. */
public interface ControlDeviceInternalTransfer {

    void putCommsDeviceEEProm(int address, BridgeMemRecType source, byte[] data, int length, boolean verify,
            AtomicBoolean cancelled) throws IOException;

    byte[] readCommsDeviceEEProm(int address, BridgeMemRecType source, int length, AtomicBoolean cancelled)
            throws IOException;

    /** Largest read per call. */
    int getReadSize();

    /** Largest write per call. */
    int getWriteSize();
}
