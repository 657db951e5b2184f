/*
 * Settings bean for a hub, usable wherever a TcpControlDeviceInfo is expected. It holds two house
 * numbers and the hub's own CAN uid, room and device. Every field is a boxed Integer that starts
 * null, and the setters store values as given with no range check.
 */
package com.dradelio.raapi;

import com.dradelio.raapi.interfaces.TcpControlDeviceInfo;

/** Hub settings: house addresses and the hub's own CAN identity. Values may be null. */
public class HubControlDeviceInfo implements TcpControlDeviceInfo {

    private Integer extendedHouseAddress;
    private Integer houseNumber;
    private Integer canUID;
    private Integer canRoom;
    private Integer canDevice;

    /**
     * Returns null until set, so unboxing the result into an int throws NullPointerException.
     */
    public Integer getExtendedHouseAddress() {
        return extendedHouseAddress;
    }

    public void setExtendedHouseAddress(Integer extendedHouseAddress) {
        this.extendedHouseAddress = extendedHouseAddress;
    }

    public Integer getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(Integer houseNumber) {
        this.houseNumber = houseNumber;
    }

    public Integer getCanUID() {
        return canUID;
    }

    public void setCanUID(Integer canUID) {
        this.canUID = canUID;
    }

    /**
     * Room and device are kept apart, and nothing checks that they form a valid address together.
     */
    public Integer getCanRoom() {
        return canRoom;
    }

    public void setCanRoom(Integer canRoom) {
        this.canRoom = canRoom;
    }

    public Integer getCanDevice() {
        return canDevice;
    }

    public void setCanDevice(Integer canDevice) {
        this.canDevice = canDevice;
    }
}
