package com.dradelio.nfc;

/** Answer to an Inventory request: DSFID and the 8-byte UID (sent LSB first). */
public class NFCVInventory extends NFCVReturnData {
    private final int dsfid;
    private final String uid;

    NFCVInventory(byte[] answer) {
        super(answer);
        byte[] tag = tagData();
        dsfid = tag.length > 0 ? tag[0] & 0xFF : -1;
        uid = tag.length >= 9 ? NFCV.uidText(tag, 1) : null;
    }

    public int getDsfid() {
        return dsfid;
    }

    public String getUid() {
        return uid;
    }
}
