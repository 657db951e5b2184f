/*
 * Request body naming the device memory the hub should read. Room and channel select the device,
 * address and length the bytes, eepromSource the memory area and transferOption the route.
 * HubTransferDetailsUpload adds the data to write.
 */
package com.dradelio.raapi.models;

import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.TransferOption;

/** Body of the hub's device memory download (and, with data, upload) call. */
public class HubTransferDetailsDownload {

    private int room;
    private int channel;
    private int address;
    /**
     * A boxed Integer, so it stays null until setLength is called. Because that setter takes an
     * int, once set it cannot be cleared back to null.
     */
    private Integer length;
    private EEPROMSource eepromSource;
    private TransferOption transferOption;

    public int getRoom() {
        return room;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public EEPROMSource getEepromSource() {
        return eepromSource;
    }

    public void setEepromSource(EEPROMSource eepromSource) {
        this.eepromSource = eepromSource;
    }

    public TransferOption getTransferOption() {
        return transferOption;
    }

    public void setTransferOption(TransferOption transferOption) {
        this.transferOption = transferOption;
    }
}
