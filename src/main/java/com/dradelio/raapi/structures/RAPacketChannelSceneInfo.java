package com.dradelio.raapi.structures;

/** Channel scene info of the bridge database dump ('X' tag 0x05, 8 bytes). */
public class RAPacketChannelSceneInfo extends RaStructure {
}
