package com.dradelio.raapi;

/** RAK box products by device type. */
public enum RakBoxType {
    RAK4T(0x40, false),
    RAK4F(0x41, false),
    RAK4R(0x42, false),
    RAK4L(0x43, false),
    RAK4PLM(0x44, false);

    private final int deviceType;
    private final boolean mbType;

    RakBoxType(int deviceType, boolean mbType) {
        this.deviceType = deviceType;
        this.mbType = mbType;
    }

    /** The box of that device type, null if it is not a RAK box. */
    public static RakBoxType findType(int deviceType) {
        for (RakBoxType type : values()) {
            if (type.deviceType == deviceType) {
                return type;
            }
        }
        return null;
    }

    /** True for motherboard types, which carry upgradable circuits. */
    public boolean isMbType() {
        return mbType;
    }
}
