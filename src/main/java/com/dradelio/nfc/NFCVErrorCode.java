package com.dradelio.nfc;

/** Outcome of a CR95HF exchange: the reader's result codes plus the tag's own error flags. */
public enum NFCVErrorCode {
    ANSWER_OK(0x80, "Answer OK"),
    ERROR_COMMANDLENGTH(0x82, "Invalid command length"),
    ERROR_PROTOCOL(0x83, "Invalid protocol or no protocol selected"),
    ERROR_COMMUNICATION(0x86, "Communication error"),
    ERROR_NOTAGORWAIT(0x87, "Frame wait time out or no tag"),
    ERROR_FRAMESTART(0x88, "Invalid start of frame"),
    ERROR_OVERFLOW(0x89, "Receive buffer overflow"),
    ERROR_FRAMING(0x8A, "Framing error"),
    ERROR_CRC(0x8D, "CRC error"),
    ERROR_NOTAGTIMEOUT(0x8E, "Reception lost without end of frame"),
    ERROR_COLLISION(-1, "Collision detected"),
    ERROR_TAG(-1, "Tag answered with an error"),
    ERROR_UNKNOWN(-1, "Unknown reader answer");

    private final int code;
    private final String description;

    NFCVErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Status of a reader answer {result code, length, data...}. For a 0x80 answer the data is the
     * tag's answer (flags first) followed by its CRC and the reader's status byte (bit 0 CRC
     * error, bit 1 collision).
     */
    static NFCVErrorCode of(byte[] answer) {
        int result = answer[0] & 0xFF;
        if (result != ANSWER_OK.code) {
            for (NFCVErrorCode value : values()) {
                if (value.code == result) {
                    return value;
                }
            }
            return ERROR_UNKNOWN;
        }
        if (answer.length < 6) {
            return ERROR_UNKNOWN;
        }
        int readerStatus = answer[answer.length - 1];
        if ((readerStatus & 0x02) != 0) {
            return ERROR_COLLISION;
        }
        if ((readerStatus & 0x01) != 0) {
            return ERROR_CRC;
        }
        return (answer[2] & 0x01) != 0 ? ERROR_TAG : ANSWER_OK;
    }
}
