package com.dradelio.raapi;

/** Identity of a circuit from a Raklink who-am-I reply (4 bytes, in reversed reply order). */
public class CanIdx {

    private final byte[] data;

    public CanIdx(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
