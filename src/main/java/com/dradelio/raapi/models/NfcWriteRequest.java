/*
 * Request body for the hub's NFC write: address and length place data on the tag, and timeout
 * bounds the wait in milliseconds.
 */
package com.dradelio.raapi.models;

/** Body of the hub's NFC write; timeout in milliseconds. */
public class NfcWriteRequest {

    private int address;
    /**
     * Set separately from data; nothing here keeps it equal to data.length.
     */
    private int length;
    private byte[] data;
    private int timeout;

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
