/*
 * Bean for one entry of the hub's device list. It has a no-argument constructor and a getter and
 * setter per field, so a binder can fill it by property name. Fields that are never set keep their
 * Java defaults: 0 for uid, roomId and channelId, false for the two flags, and null for the
 * strings.
 */
package com.dradelio.racom.http.dto;

/**
 * One entry of the hub's GET /rasoftdevices/list.
 */
public class RasoftDeviceGetDto {
    /**
     * uid, roomId and channelId are plain ints with no range check, so any value that is set is
     * stored unchanged.
     */
    private int uid;
    private String description;
    private int roomId;
    private int channelId;
    /**
     * rakomAddress and wired are independent flags; neither setter touches the other.
     */
    private boolean rakomAddress;
    private String discriminator;
    private String link;
    private boolean wired;

    public RasoftDeviceGetDto() {
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public boolean isRakomAddress() {
        return rakomAddress;
    }

    public void setRakomAddress(boolean rakomAddress) {
        this.rakomAddress = rakomAddress;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    /** Path relative to the hub, starting with "/", or null. */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isWired() {
        return wired;
    }

    public void setWired(boolean wired) {
        this.wired = wired;
    }
}
