package com.dradelio.action;

/**
 * RAK box display text: a buffer of characters from index 0, with the display time at index 3.
 */
public class RActionRaklinkWriteDisplay extends RAction {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setVal(char value, int index) {
        data[index] = (byte) value;
    }

    public void setTime(int time) {
        data[3] = (byte) time;
    }
}
