package com.dradelio.raapi.structures;

/** Status reply of a device with contact mapping or partition control. */
public class CanReqStatusContacts extends CanReqStatus {
}
