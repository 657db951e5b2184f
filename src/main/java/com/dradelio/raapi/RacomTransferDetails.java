/*
 * Mutable holder for the route that RacomTransfer.getTransferDetails returns: which control device
 * carries the transfer, with which option, to which room/channel target.
 */
package com.dradelio.raapi;

/** The chosen route of a transfer: control device, option and target. */
public class RacomTransferDetails {

    /**
     * Each field is null until its setter runs; nothing here checks that device, option and target
     * agree.
     */
    private ControlDevice currentDevice;
    private TransferOption transferOption;
    private RoomChannel roomChannel;

    public ControlDevice getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(ControlDevice currentDevice) {
        this.currentDevice = currentDevice;
    }

    public TransferOption getTransferOption() {
        return transferOption;
    }

    public void setTransferOption(TransferOption transferOption) {
        this.transferOption = transferOption;
    }

    public RoomChannel getRoomChannel() {
        return roomChannel;
    }

    public void setRoomChannel(RoomChannel roomChannel) {
        this.roomChannel = roomChannel;
    }
}
