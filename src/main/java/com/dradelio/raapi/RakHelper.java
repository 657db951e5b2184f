package com.dradelio.raapi;

import java.io.IOException;

/** Access to RAK boxes through a Raklink device on the CAN bus. */
public interface RakHelper {

    /** Reads circuit memory of a RAK box through the Raklink at (raklinkRoom, raklinkChannel). */
    byte[] readChannel(int raklinkRoom, int raklinkChannel, int box, int circuit, int flags, long address,
            int length, ReadChannelSource source, ControlDeviceWired bus) throws IOException;
}
