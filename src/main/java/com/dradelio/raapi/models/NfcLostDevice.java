package com.dradelio.raapi.models;

/** Event published when an NFC tag leaves the field; uid may be null. */
public class NfcLostDevice {

    private final String uid;

    public NfcLostDevice(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
