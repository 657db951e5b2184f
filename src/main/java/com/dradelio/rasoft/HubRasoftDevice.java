/*
 * Mutable holder that a caller fills field by field through setters before passing it to
 * RacomDeviceChange.updateRasoftHubDevices. There is no constructor with arguments and no
 * validation, so a field that is never set keeps its Java default of 0, false or null.
 */
package com.dradelio.rasoft;

/**
 * A device as listed by a hub, handed to the host through RacomDeviceChange.
 */
public class HubRasoftDevice {
    /**
     * uniqueID, room and channel are stored exactly as given, with no range check.
     */
    private int uniqueID;
    private int room;
    private int channel;
    private String note;
    private String title;
    private boolean virtual;
    /**
     * The MAC address and the URL are kept as text in whatever form the caller supplies.
     */
    private String hubMacAddress;
    private boolean wired;
    private boolean rakomAddress;
    private String displayType;
    private String fullUrl;

    public void setUniqueID(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public void setHubMacAddress(String hubMacAddress) {
        this.hubMacAddress = hubMacAddress;
    }

    public void setWired(boolean wired) {
        this.wired = wired;
    }

    public void setRakomAddress(boolean rakomAddress) {
        this.rakomAddress = rakomAddress;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }
}
