package com.dradelio.nfc;

/**
 * Answer to Get System Info sent with the protocol extension flag: info flags, UID, then DSFID,
 * AFI and a 3-byte memory size (blocks - 1 as 2 bytes LSB first, block size - 1) when flagged.
 */
public class NFCVSystemInfo extends NFCVReturnData {
    private String uid;
    private int memorySize;

    NFCVSystemInfo(byte[] answer) {
        super(answer);
        byte[] tag = tagData();
        if (tag.length < 9) {
            return;
        }
        int infoFlags = tag[0];
        uid = NFCV.uidText(tag, 1);
        int pos = 9;
        if ((infoFlags & 0x01) != 0) {
            pos++;
        }
        if ((infoFlags & 0x02) != 0) {
            pos++;
        }
        if ((infoFlags & 0x04) != 0 && tag.length >= pos + 3) {
            int blocks = ((tag[pos] & 0xFF) | (tag[pos + 1] & 0xFF) << 8) + 1;
            memorySize = blocks * ((tag[pos + 2] & 0x1F) + 1);
        }
    }

    /** Tag memory in bytes; 0 if not reported. */
    public int getMemorySize() {
        return memorySize;
    }

    public String getUid() {
        return uid;
    }
}
