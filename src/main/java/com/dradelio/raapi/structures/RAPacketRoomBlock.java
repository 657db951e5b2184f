package com.dradelio.raapi.structures;

/** Room record of the bridge database dump ('X' tag 0x01, 16 bytes). */
public class RAPacketRoomBlock extends RaStructure {
}
