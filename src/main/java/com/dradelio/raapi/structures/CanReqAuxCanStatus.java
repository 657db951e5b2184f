package com.dradelio.raapi.structures;

/** Reply to a wired read of EEPROMSource.AuxStatus (3 bytes). */
public class CanReqAuxCanStatus extends RaStructure {
}
