package com.dradelio.action;

/**
 * Colour temperature: frame [0x54, kelvin low byte, kelvin high byte].
 */
public class RActionSetColortemp extends RAction {

    public static final int INSTRUCTION = 0x54;

    public void setKelvin(int kelvin) {
        payload = new byte[]{INSTRUCTION, (byte) kelvin, (byte) (kelvin >> 8)};
    }
}
