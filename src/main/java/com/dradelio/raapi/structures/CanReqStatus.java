package com.dradelio.raapi.structures;

/** Reply to a wired read of EEPROMSource.Status. */
public class CanReqStatus extends RaStructure {
}
