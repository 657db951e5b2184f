package com.dradelio.raapi.structures;

/** Reply to a wired read of EEPROMSource.CanStatus (3 bytes). */
public class CanReqCanStatus extends RaStructure {
}
