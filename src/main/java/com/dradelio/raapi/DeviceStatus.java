/*
 * Mutable result of an online check that a host device takes through updateDeviceStatus or
 * statusUpdated. It carries a status, a message, version bytes and a CAN type. No field has an
 * initial value, so each stays null until its setter runs.
 */
package com.dradelio.raapi;

/** Result of an online check, handed to the host device. */
public class DeviceStatus {

    /**
     * Starts null, not UNKNOWN, so callers must check for null before switching on it.
     */
    private DeviceStatusType status;
    private String statusMessage;
    private byte[] version;
    /**
     * Null until set; a CanType with a null subtype stands for any subtype of its type.
     */
    private CanType type;

    public DeviceStatusType getStatus() {
        return status;
    }

    public void setStatus(DeviceStatusType status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /** {major, minor, revision} or null. */
    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public CanType getType() {
        return type;
    }

    public void setType(CanType type) {
        this.type = type;
    }
}
