package com.dradelio.raapi;

/** Fade rate carried in two CAN data bytes. */
public class RFadeRate {

    private int milliseconds;

    /** Little-endian 16-bit fade time in milliseconds: d3 low byte, d4 high byte. */
    public void setValueFromWired(byte d3, byte d4) {
        milliseconds = (d3 & 0xFF) | ((d4 & 0xFF) << 8);
    }

    @Override
    public String toString() {
        return milliseconds + " ms";
    }
}
