package com.dradelio.raapi.structures;

/** Reply to a wired read of EEPROMSource.Temperature (2, 4 or 5 bytes). */
public class CanReqTemperature extends RaStructure {
}
