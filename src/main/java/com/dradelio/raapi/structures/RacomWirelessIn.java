package com.dradelio.raapi.structures;

/**
 * Reply of the RAMPI RF gateway without its report id and reply type: byte 0 tx count still to
 * send, byte 1 flags (bit 0 new word, 1 wired, 2 not a plate, 3 relay bit), bytes 2-6 the received
 * word: room, channel, command, data, sub data.
 */
public class RacomWirelessIn extends RaStructure {

    private static final int WORD_LENGTH = 7;

    public int getTxCount() {
        return u8(0);
    }

    private boolean flag(int bit) {
        return data != null && data.length >= WORD_LENGTH && (u8(1) & (1 << bit)) != 0;
    }

    public boolean isNewWord() {
        return flag(0);
    }

    public boolean isWired() {
        return flag(1);
    }

    public boolean isNotAPlate() {
        return flag(2);
    }

    public boolean isRelayBit() {
        return flag(3);
    }

    public int getRoom() {
        return u8(2);
    }

    public int getChannel() {
        return u8(3);
    }

    public int getCmd() {
        return u8(4);
    }

    public int getDataByte() {
        return u8(5);
    }

    public int getSubDataByte() {
        return u8(6);
    }

    /** Raw text of the word, empty when the reply carries none. */
    public String getStatus() {
        if (data == null || data.length < WORD_LENGTH) {
            return "";
        }
        return String.format("R%d C%d cmd %d data %d sub %d flags %02X tx %d", getRoom(), getChannel(),
                getCmd(), getDataByte(), getSubDataByte(), u8(1), getTxCount());
    }
}
