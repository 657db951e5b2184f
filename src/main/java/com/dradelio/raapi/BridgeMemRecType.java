package com.dradelio.raapi;

/** Memory of the control device itself (bridge, hub, handheld). */
public enum BridgeMemRecType {
    /** Program/config flash; what a device location in Internal memory maps to. */
    Flash(0, EEPROMSource.Internal);

    private final int sourceId;
    private final EEPROMSource eepromSource;

    BridgeMemRecType(int sourceId, EEPROMSource eepromSource) {
        this.sourceId = sourceId;
        this.eepromSource = eepromSource;
    }

    /** The control-device memory holding a location of the given source. */
    public static BridgeMemRecType of(EEPROMSource source) {
        for (BridgeMemRecType type : values()) {
            if (type.eepromSource == source) {
                return type;
            }
        }
        throw new IllegalArgumentException("No control device memory for " + source);
    }

    /** Wire code: the id after the comma of BWRI/BRE, byte 2 of the UDP M packet. */
    public int getSourceId() {
        return sourceId;
    }

    public EEPROMSource toEepromSource() {
        return eepromSource;
    }
}
