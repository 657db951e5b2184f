package com.dradelio.raapi.structures;

/** Scene record of the bridge database dump ('X' tag 0x03, 16 bytes). */
public class RAPacketSceneBlock extends RaStructure {
}
