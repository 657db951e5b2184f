package com.dradelio.action;

import com.dradelio.util.RgbColor;

/**
 * RGB colour: frame [0x53, red, green, blue].
 */
public class RActionSetRgb extends RAction {

    public static final int INSTRUCTION = 0x53;

    public void setRgb(RgbColor rgb) {
        payload = new byte[]{INSTRUCTION, (byte) rgb.getRed(), (byte) rgb.getGreen(), (byte) rgb.getBlue()};
    }
}
