package com.dradelio.raapi;

/** What a Raklink read-channel request (instruction 53) reads. */
public enum ReadChannelSource {
    EEPROM(0),
    ID(1);

    private final int sourceId;

    ReadChannelSource(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getSourceId() {
        return sourceId;
    }
}
