package com.dradelio.action;

/**
 * Negative reply to a request: frame [0xF9].
 */
public class RReplyNak extends RAction {

    public static final int INSTRUCTION = 0xF9;
}
