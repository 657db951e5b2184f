package com.dradelio.raapi;

/** Memory of a device; getSourceId() is its wire code in read frames. */
public enum EEPROMSource {
    Internal(0),
    External(1),
    /** NFC-side view, read or written as External at address + nfc offset. */
    NFCInternal(2),
    /** The NFC tag memory itself. */
    NFCReal(3),
    Status(4),
    Voltage(5),
    CanVoltage(6),
    Temperature(7),
    AuxVoltage(8),
    Can2Voltage(9),
    CanStatus(10),
    AuxStatus(11),
    Uptime(12),
    ReadDIA(13),
    ReadChannelStatus(14);

    private final int sourceId;

    EEPROMSource(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getSourceId() {
        return sourceId;
    }
}
