package com.dradelio.action;

/**
 * Data reply (memory read, Raklink reply): frame [0xFA, reply data...].
 */
public class RActionReplyData extends RAction {

    public static final int INSTRUCTION = 0xFA;

    private byte[] replyData;

    public byte[] getReplyData() {
        return replyData;
    }

    public void setReplyData(byte[] replyData) {
        this.replyData = replyData;
    }
}
