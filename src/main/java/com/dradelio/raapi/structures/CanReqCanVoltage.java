package com.dradelio.raapi.structures;

/** Reply to a wired read of EEPROMSource.CanVoltage. */
public class CanReqCanVoltage extends RaStructure {
}
