/*
 * Immutable colour value whose three components are fixed at construction.
 */
package com.dradelio.util;

/** A colour as red, green and blue components, 0-255 each. */
public class RgbColor {

    private final int red;
    private final int green;
    private final int blue;

    /**
     * The components are stored as given, with no clamping.
     */
    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
