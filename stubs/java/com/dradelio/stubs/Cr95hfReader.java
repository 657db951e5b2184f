package com.dradelio.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stands in for the CR95HF NFC reader on its USB HID link and the M24LR64 ISO 15693 tag in its
 * field. Output report 1 carries a reader command {cmd, len, data...}; the 64-byte input report 7
 * carries the answer {result, len, data...}. The tag: 2048 blocks of 4 bytes in sectors of 32
 * blocks, DSFID FFh, AFI 00h, IC reference 2Ch.
 */
public class Cr95hfReader {
    public static final int REPORT_SIZE = 64;
    public static final int BLOCKS = 2048;
    public static final int BLOCK_SIZE = 4;
    private static final int DSFID = 0xFF;
    private static final int IC_REF = 0x2C;

    private final byte[] memory = new byte[BLOCKS * BLOCK_SIZE];
    /** UID least significant byte first, as on air; null when no tag is in the field. */
    private byte[] uid;
    private int protocol;

    /** Places a tag with this UID (most significant byte first) in the field; null removes it. */
    public void setTag(byte[] uidMsbFirst) {
        uid = uidMsbFirst == null ? null : reverse(uidMsbFirst);
    }

    /** The tag's memory, live. */
    public byte[] memory() {
        return memory;
    }

    /** One output report in, the input report out; null for a report that is not the reader's. */
    public byte[] handle(byte[] out) {
        if (out[0] != 1) {
            return null;
        }
        if (out[1] == 0x55) {
            return report(0x55);
        }
        int len = out[2] & 0xFF;
        if (out.length < 3 + len) {
            return report(0x82, 0);
        }
        byte[] data = Arrays.copyOfRange(out, 3, 3 + len);
        if (out[1] == 0x02) {
            if (len == 0 || (data[0] == 0x01 && len < 2)) {
                return report(0x82, 0);
            }
            if (data[0] < 0 || data[0] > 4) {
                return report(0x83, 0);
            }
            protocol = data[0];
            return report(0x00, 0);
        }
        if (out[1] != 0x04) {
            return null;
        }
        if (protocol == 0) {
            return report(0x83, 0);
        }
        byte[] answer = protocol == 1 && uid != null ? tag(data) : null;
        if (answer == null) {
            return report(0x87, 0);
        }
        int crc = crc(answer);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0x80);
        r.write(answer.length + 3);
        r.writeBytes(answer);
        r.write(crc);
        r.write(crc >> 8);
        r.write(0x00);
        return report(r.toByteArray());
    }

    /** The tag's answer to an ISO 15693 request, or null where it keeps silent. */
    private byte[] tag(byte[] req) {
        try {
            int flags = req[0] & 0xFF;
            int pos = 2;
            ByteArrayOutputStream a = new ByteArrayOutputStream();
            a.write(0x00);
            if ((flags & 0x04) != 0) {
                if (req[1] != 0x01 || (flags & 0x10) != 0 && req[pos++] != 0) {
                    return null;
                }
                int maskBits = req[pos++] & 0xFF;
                for (int i = 0; i < maskBits; i++) {
                    if (((req[pos + i / 8] ^ uid[i / 8]) >> (i % 8) & 1) != 0) {
                        return null;
                    }
                }
                a.write(DSFID);
                a.writeBytes(uid);
                return a.toByteArray();
            }
            if ((flags & 0x10) != 0) {
                return null;
            }
            if ((flags & 0x20) != 0) {
                if (!Arrays.equals(Arrays.copyOfRange(req, pos, pos + 8), uid)) {
                    return null;
                }
                pos += 8;
            }
            boolean ext = (flags & 0x08) != 0;
            if (req[1] == 0x2B) {
                a.write(ext ? 0x0F : 0x0B);
                a.writeBytes(uid);
                a.write(DSFID);
                a.write(0x00);
                if (ext) {
                    a.write((BLOCKS - 1) & 0xFF);
                    a.write((BLOCKS - 1) >> 8);
                    a.write(BLOCK_SIZE - 1);
                }
                a.write(IC_REF);
                return a.toByteArray();
            }
            if (req[1] != 0x21 && req[1] != 0x23) {
                return new byte[]{0x01, 0x01};
            }
            int block = ext ? (req[pos] & 0xFF | (req[pos + 1] & 0xFF) << 8) : req[pos] & 0xFF;
            pos += ext ? 2 : 1;
            int count = req[1] == 0x23 ? (req[pos] & 0xFF) + 1 : 1;
            if (block + count > BLOCKS) {
                return new byte[]{0x01, 0x10};
            }
            if (req[1] == 0x21) {
                System.arraycopy(req, pos, memory, block * BLOCK_SIZE, BLOCK_SIZE);
                return a.toByteArray();
            }
            if (block / 32 != (block + count - 1) / 32) {
                return new byte[]{0x01, 0x0F};
            }
            for (int i = block; i < block + count; i++) {
                if ((flags & 0x40) != 0) {
                    a.write(0x00);
                }
                a.write(memory, i * BLOCK_SIZE, BLOCK_SIZE);
            }
            return a.toByteArray();
        } catch (ArrayIndexOutOfBoundsException malformed) {
            return null;
        }
    }

    /** ISO/IEC 13239 CRC-16 as ISO 15693 frames carry it (sent least significant byte first). */
    private static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }

    /** Input report 7, padded or cut to the report size. */
    private static byte[] report(int... answer) {
        byte[] bytes = new byte[answer.length];
        for (int i = 0; i < answer.length; i++) {
            bytes[i] = (byte) answer[i];
        }
        return report(bytes);
    }

    private static byte[] report(byte[] answer) {
        byte[] r = new byte[REPORT_SIZE];
        r[0] = 7;
        System.arraycopy(answer, 0, r, 1, Math.min(answer.length, REPORT_SIZE - 1));
        return r;
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }
}
