package com.dradelio.nfc;

import com.dradelio.util.Raw;

/**
 * ISO 15693 requests sent through the CR95HF SendRecv command (the reader adds the CRC). Block
 * numbers are 2 bytes with the protocol extension flag, as M24LR64 memory needs.
 */
public class NFCV {
    private static final byte SEND_RECV = 0x04;
    private static final int NO_TAG = 0x87;

    private static final int FLAG_HIGH_RATE = 0x02;
    private static final int FLAG_INVENTORY = 0x04;
    private static final int FLAG_PROTOCOL_EXTENSION = 0x08;
    private static final int FLAG_ADDRESSED = 0x20;
    private static final int FLAG_ONE_SLOT = 0x20;

    private static final byte INVENTORY = 0x01;
    private static final byte WRITE_SINGLE_BLOCK = 0x21;
    private static final byte READ_MULTIPLE_BLOCK = 0x23;
    private static final byte GET_SYSTEM_INFO = 0x2B;

    private final RacomNfc reader;

    NFCV(RacomNfc reader) {
        this.reader = reader;
    }

    /** One single-slot inventory; null when the reader gives no answer or no tag answered. */
    public NFCVInventory getInventory() throws NfcException {
        byte[] answer = sendRecv(new byte[]{(byte) (FLAG_HIGH_RATE | FLAG_INVENTORY | FLAG_ONE_SLOT), INVENTORY, 0x00});
        if (answer == null || (answer[0] & 0xFF) == NO_TAG) {
            return null;
        }
        return new NFCVInventory(answer);
    }

    public NFCVSystemInfo getSystemInfo() throws NfcException {
        return new NFCVSystemInfo(answered(sendRecv(request(null, GET_SYSTEM_INFO, -1, new byte[0]))));
    }

    /** A null uid sends the request unaddressed, to whichever tag is in the field. */
    public NFCVReturnData writeSingleBlock(String uid, int block, byte[] data) throws NfcException {
        return new NFCVReturnData(answered(sendRecv(request(uid, WRITE_SINGLE_BLOCK, block, data))));
    }

    public NFCVBlockRead readMultipleBlock(String uid, int first, int count) throws NfcException {
        byte[] answer = sendRecv(request(uid, READ_MULTIPLE_BLOCK, first, new byte[]{(byte) (count - 1)}));
        return new NFCVBlockRead(answered(answer));
    }

    /** flags, command, [UID LSB first], [block LSB, MSB], extra bytes. */
    private static byte[] request(String uid, byte command, int block, byte[] extra) {
        byte[] uidBytes = uid == null ? new byte[0] : reverse(Raw.hexStringToByteArray(uid));
        int blockLength = block < 0 ? 0 : 2;
        byte[] request = new byte[2 + uidBytes.length + blockLength + extra.length];
        request[0] = (byte) (FLAG_HIGH_RATE | FLAG_PROTOCOL_EXTENSION | (uid == null ? 0 : FLAG_ADDRESSED));
        request[1] = command;
        System.arraycopy(uidBytes, 0, request, 2, uidBytes.length);
        int pos = 2 + uidBytes.length;
        if (block >= 0) {
            request[pos++] = (byte) (block & 0xFF);
            request[pos++] = (byte) ((block >> 8) & 0xFF);
        }
        System.arraycopy(extra, 0, request, pos, extra.length);
        return request;
    }

    private byte[] sendRecv(byte[] request) throws NfcException {
        byte[] frame = new byte[request.length + 2];
        frame[0] = SEND_RECV;
        frame[1] = (byte) request.length;
        System.arraycopy(request, 0, frame, 2, request.length);
        return reader.exchange(frame);
    }

    private static byte[] answered(byte[] answer) throws NfcException {
        if (answer == null) {
            throw new NfcException("No answer from NFC reader");
        }
        return answer;
    }

    /** UID text, most significant byte first, from 8 bytes sent LSB first. */
    static String uidText(byte[] data, int from) {
        byte[] uid = new byte[8];
        System.arraycopy(data, from, uid, 0, 8);
        return Raw.ByteArrayTohexString(reverse(uid));
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }
}
