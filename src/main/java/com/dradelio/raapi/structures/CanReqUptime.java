package com.dradelio.raapi.structures;

/** Reply to a read of EEPROMSource.Uptime (4 bytes). */
public class CanReqUptime extends RaStructure {
}
