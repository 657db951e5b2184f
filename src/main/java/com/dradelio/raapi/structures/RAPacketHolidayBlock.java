package com.dradelio.raapi.structures;

/** Holiday block of the bridge database dump ('H' reply, 22 bytes). */
public class RAPacketHolidayBlock extends RaStructure {
}
