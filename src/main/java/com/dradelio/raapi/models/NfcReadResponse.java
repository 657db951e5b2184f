package com.dradelio.raapi.models;

/** Answer of the hub's NFC read: the tag bytes. */
public class NfcReadResponse {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
