package com.dradelio.raapi.models;

/** The NFC tag in the reader's field. */
public class NfcInfo {

    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
