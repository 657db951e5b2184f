package com.dradelio.raapi.structures;

import java.util.Arrays;

/** Info block of the bridge database dump ('V' reply, 6 bytes); bytes 0-2 are the version. */
public class RAPacketInfoBlock extends RaStructure {

    /** Bridge version {major, minor, revision}. */
    public byte[] getVersion() {
        return data == null ? null : Arrays.copyOf(data, 3);
    }
}
