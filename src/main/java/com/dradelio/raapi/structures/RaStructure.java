package com.dradelio.raapi.structures;

/** Base of the byte-record structures: holds the raw bytes of one record. */
public class RaStructure {

    protected byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** Unsigned byte at index, 0 when the record is shorter. */
    protected int u8(int index) {
        return data != null && index >= 0 && index < data.length ? data[index] & 0xFF : 0;
    }
}
