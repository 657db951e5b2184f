package com.dradelio.action;

/**
 * Reply to are-you-there: frame [0xFB, device type, sub type, version bytes (major, minor, revision)].
 */
public class RActionAk extends RAction {

    public static final int INSTRUCTION = 0xFB;

    private byte[] version;
    private int devType;
    private int devSubType;

    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public int getDevSubType() {
        return devSubType;
    }

    public void setDevSubType(int devSubType) {
        this.devSubType = devSubType;
    }
}
