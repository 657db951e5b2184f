package com.dradelio.raapi.structures;

/** 8 bytes of RAK circuit data (cached EEPROM copy or live channel status). */
public class RakChannelData extends RaStructure {
}
