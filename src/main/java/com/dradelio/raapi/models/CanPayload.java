package com.dradelio.raapi.models;

/** Body of the hub's CAN send calls: target and CAN frame (instruction + up to 7 data bytes). */
public class CanPayload {

    private int room;
    private int channel;
    private byte[] payload;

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

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
