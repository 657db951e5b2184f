package com.dradelio.util;

import com.dradelio.action.RAction;
import com.dradelio.action.RActionSetRgb;

import java.util.Arrays;

/**
 * CAN frame to wireless word {command, data, sub data}, the reverse of RacomToCan: a frame
 * [instruction, d1, d2, ...] is the word (instruction, d1, d2) except 11 write [11, a0, a1, a2,
 * data] = (data, a0); 52 level with rate [52, flags, level, rate, ...] = (rate, level); RGB [0x53,
 * red, green, blue] = (RGB565 low byte, high byte).
 */
public class CanToRacom {

    /** The action's frame as {command, data, sub data}. */
    public static int[] process(RAction action) {
        byte[] frame = action.getPayload();
        int[] word = process(frame[0] & 0xFF, Arrays.copyOfRange(frame, 1, frame.length));
        word[0] = frame[0] & 0xFF;
        return word;
    }

    /** {-1 (keep the instruction), data, sub data} for the CAN instruction and its data bytes. */
    public static int[] process(int instruction, byte[] data) {
        switch (instruction) {
            case 11:
                return new int[]{-1, at(data, 3), at(data, 0)};
            case 52:
                return new int[]{-1, at(data, 2), at(data, 1)};
            case RActionSetRgb.INSTRUCTION:
                int rgb = (at(data, 0) >> 3) << 11 | (at(data, 1) >> 2) << 5 | at(data, 2) >> 3;
                return new int[]{-1, rgb & 0xFF, rgb >> 8};
            default:
                return new int[]{-1, at(data, 0), at(data, 1)};
        }
    }

    private static int at(byte[] data, int index) {
        return index < data.length ? data[index] & 0xFF : 0;
    }
}
