package com.dradelio.action;

/**
 * Level: frame [0x0C, level, level]; a received level may also be instruction 52 (level in d2).
 */
public class RActionLevel extends RAction {

    public static final int INSTRUCTION = 0x0C;

    public void setLevel(int level) {
        payload = new byte[]{INSTRUCTION, (byte) level, (byte) level};
    }
}
