package com.dradelio.action;

/**
 * Reply to the who-am-I broadcast: frame [0xF7]; the answering device's own room, channel and
 * unique id are the address of the frame.
 */
public class RActionWhoAmI extends RAction {

    public static final int INSTRUCTION = 0xF7;

    public int getOutputRoom() {
        return getActRoom();
    }

    public int getOutputChannel() {
        return getActChannel();
    }

    public int getOutputUniqueId() {
        return getActUniqueId();
    }
}
