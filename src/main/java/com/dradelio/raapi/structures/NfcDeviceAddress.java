package com.dradelio.raapi.structures;

/** A device address read over NFC that carries a UID (supplied by the host). */
public interface NfcDeviceAddress extends DeviceAddress {
}
