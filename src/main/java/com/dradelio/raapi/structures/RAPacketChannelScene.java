package com.dradelio.raapi.structures;

/** Channel scene levels of the bridge database dump ('X' tag 0x04, 20 bytes). */
public class RAPacketChannelScene extends RaStructure {
}
