/*
 * Builds the fixed 8-byte frame in place: the constructor writes the instruction byte, each setter
 * fills one position, and any position not set stays zero.
 */
package com.dradelio.action;

/**
 * Raw RAK485 request through a Raklink: frame [0xF5, box, circuit, instruction, d1, d2, d3, d4].
 */
public class RActionRaklinkRaw extends RAction {

    public static final int INSTRUCTION = 0xF5;

    public RActionRaklinkRaw() {
        // The array is sized once here and the setters write into it, so they can run in any
        // order.
        payload = new byte[8];
        payload[0] = (byte) INSTRUCTION;
    }

    public void setBox(byte box) {
        payload[1] = box;
    }

    public void setBoxChannel(int boxChannel) {
        payload[2] = (byte) boxChannel;
    }

    public void setInstruction(int instruction) {
        payload[3] = (byte) instruction;
    }

    public void setData1(byte data1) {
        payload[4] = data1;
    }

    public void setData2(byte data2) {
        payload[5] = data2;
    }

    public void setData3(byte data3) {
        payload[6] = data3;
    }

    public void setData4(byte data4) {
        payload[7] = data4;
    }
}
