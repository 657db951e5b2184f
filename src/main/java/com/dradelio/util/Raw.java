/*
 * Static helpers that convert byte arrays to and from upper-case hex text, two digits per byte,
 * and read or change single bits.
 */
package com.dradelio.util;

/**
 * Byte and hex helpers: two upper-case hex digits per byte, no separators.
 */
public class Raw {

    /**
     * Lookup table that maps a nibble 0..15 to its hex digit.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String ByteArrayTohexString(byte[] data) {
        return ByteArrayTohexString(data, data.length, 0);
    }

    public static String ByteArrayTohexString(byte[] data, int length) {
        return ByteArrayTohexString(data, length, 0);
    }

    public static String ByteArrayTohexString(byte[] data, int length, int start) {
        StringBuilder sb = new StringBuilder(length * 2);
        // Covers indexes start to start+length-1; a range past the array end throws
        // ArrayIndexOutOfBoundsException.
        for (int i = start; i < start + length; i++) {
            // The & 0x0F is needed because a negative byte sign-extends: (byte) 0xF0 >> 4 is -1,
            // and masking turns it into 15, which gives "F0".
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        // An odd-length string drops its last character: "ABC" gives one byte, 0xAB.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = hexStringToByte(hex.substring(i * 2, i * 2 + 2));
        }
        return data;
    }

    public static byte hexStringToByte(String hex) {
        // The parse yields 0..255, and the cast wraps the upper half: "FF" becomes -1.
        return (byte) Integer.parseInt(hex.trim(), 16);
    }

    public static byte setBit(byte value, int bit, boolean on) {
        // Only the chosen bit changes; for example, clearing bit 0 of 0x03 gives 0x02.
        return (byte) (on ? value | (1 << bit) : value & ~(1 << bit));
    }

    public static boolean getBit(byte[] data, int byteIndex, int bit) {
        return (data[byteIndex] & (1 << bit)) != 0;
    }
}
