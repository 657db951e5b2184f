package com.dradelio.util;

/**
 * Firmware versions as bytes {major, minor, revision} and as text "major.minor.revision".
 */
public class Versions {

    public static String stringFormat(byte[] version) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < version.length; i++) {
            sb.append(i == 0 ? "" : ".").append(version[i] & 0xFF);
        }
        return sb.toString();
    }

    public static byte[] byteFormat(String version) {
        String[] parts = version.trim().split("\\.");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    /** True when version is at least required, compared part by part. */
    public static boolean isHighEnough(byte[] version, byte[] required) {
        for (int i = 0; i < required.length; i++) {
            int have = i < version.length ? version[i] & 0xFF : 0;
            int need = required[i] & 0xFF;
            if (have != need) {
                return have > need;
            }
        }
        return true;
    }
}
