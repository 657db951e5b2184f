package com.dradelio.raapi.structures;

/** Reply to a wired read of EEPROMSource.Can2Voltage. */
public class CanReqCan2Voltage extends RaStructure {
}
