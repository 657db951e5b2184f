package com.dradelio.action;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Objects;

/**
 * A CAN action: its CAN frame (instruction byte + data) and the room/channel it belongs to.
 * Actions built from a received frame keep that frame as payload; subclasses with setters write
 * their frame into it.
 */
public class RAction {

    private int actRoom;
    private int actChannel;
    int actUniqueId = -1;
    byte[] payload;

    public byte[] getPayload() {
        return payload;
    }

    /** Unique id of the sending device, -1 when the frame carried none. */
    public int getActUniqueId() {
        return actUniqueId;
    }

    public int getActRoom() {
        return actRoom;
    }

    public void setActRoom(int actRoom) {
        this.actRoom = actRoom;
    }

    public int getActChannel() {
        return actChannel;
    }

    public void setActChannel(int actChannel) {
        this.actChannel = actChannel;
    }

    /** The CAN instruction number (written separately by HubBasicRActionSerializer). */
    @JsonIgnore
    public Object getCommand() {
        return payload == null || payload.length == 0 ? null : payload[0] & 0xFF;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RAction a = (RAction) o;
        return actRoom == a.actRoom && actChannel == a.actChannel && actUniqueId == a.actUniqueId
                && Arrays.equals(getPayload(), a.getPayload());
    }

    @Override
    public int hashCode() {
        return Objects.hash(actRoom, actChannel, actUniqueId) * 31 + Arrays.hashCode(getPayload());
    }
}
