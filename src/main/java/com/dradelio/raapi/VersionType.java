package com.dradelio.raapi;

/** Type label and version {major, minor, revision} of a TCP control device. */
public class VersionType {

    private String type;
    private byte[] version;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }
}
