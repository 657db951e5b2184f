/*
 * Builds the three-byte scene frame; payload stays null until setSceneNumber runs.
 */
package com.dradelio.action;

/**
 * Scene: frame [0x31, 0x01, scene].
 */
public class RActionScene extends RAction {

    public static final int INSTRUCTION = 0x31;

    public void setSceneNumber(int sceneNumber) {
        payload = new byte[]{INSTRUCTION, 0x01, (byte) sceneNumber};
    }
}
