package com.dradelio.action;

/**
 * A device found by discovery: its are-you-there reply with the unique id, room and channel it
 * answered at (-1 when not on the bus, e.g. a bridge).
 */
public class CanAcknowledgeRoomChannel {

    private RActionAk acknowledge;
    private int uniqueId;
    private int room;
    private int channel;

    public CanAcknowledgeRoomChannel() {
    }

    public CanAcknowledgeRoomChannel(RActionAk acknowledge, int uniqueId, int room, int channel) {
        this.acknowledge = acknowledge;
        this.uniqueId = uniqueId;
        this.room = room;
        this.channel = channel;
    }

    public RActionAk getAcknowledge() {
        return acknowledge;
    }

    public void setAcknowledge(RActionAk acknowledge) {
        this.acknowledge = acknowledge;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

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
}
