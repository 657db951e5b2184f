package com.dradelio.raapi;

/** Text for a light level. */
public class LevelString {

    /** Level 0-255 as a percentage, e.g. 128 gives "Level 50%"; a negative level is not known. */
    public static String intAsString(int level) {
        if (level < 0) {
            return "Level ?";
        }
        return "Level " + Math.round(level * 100 / 255f) + "%";
    }
}
