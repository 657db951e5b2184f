package com.dradelio.raapi.structures;

/** Reply to a wired read of EEPROMSource.Voltage (4 or 6 bytes). */
public class CanReqVoltage extends RaStructure {
}
