package com.dradelio.raapi.structures;

/** Channel record of the bridge database dump ('X' tag 0x02, 16 bytes). */
public class RAPacketChannelBlock extends RaStructure {
}
