package com.dradelio.nfc;

import java.util.Arrays;

/** A reader answer to an ISO 15693 request: {result code, length, tag flags, tag data, CRC x2, status}. */
public class NFCVReturnData {
    private final byte[] data;
    private final NFCVErrorCode status;

    NFCVReturnData(byte[] answer) {
        this.data = answer;
        this.status = NFCVErrorCode.of(answer);
    }

    public NFCVErrorCode getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    /** The tag's answer after its flags byte, without CRC and reader status; empty unless OK. */
    byte[] tagData() {
        if (status != NFCVErrorCode.ANSWER_OK) {
            return new byte[0];
        }
        return Arrays.copyOfRange(data, 3, data.length - 3);
    }
}
