package com.dradelio.raapi.structures;

/** Status reply of a device with dimmer diagnostics. */
public class CanReqStatusDimmer extends CanReqStatus {
}
