/*
 * Request bean for the update call. It carries room, channel, description and discriminator, with
 * no uid or link field, and exposes a getter and setter for each.
 */
package com.dradelio.racom.http.dto;

/**
 * Body of POST /rasoftdevices/update: renames a device.
 */
public class RasoftDeviceUpdateDto {
    private int roomId;
    private int channelId;
    private String description;
    private String discriminator;

    /**
     * No-argument constructor: every field starts at 0 or null until its setter is called, so
     * unset fields hold those values.
     */
    public RasoftDeviceUpdateDto() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }
}
