/*
 * Jackson data object pairing a room and channel number with an RAction; @JsonProperty on the
 * private fields maps them to the JSON keys room, channel and action, with plain getters and
 * setters.
 */
package com.dradelio.racom.http;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dradelio.action.RAction;

public class HubRActionRasoft{

    @JsonProperty("room")
    private int room;

    @JsonProperty("channel")
    private int channel;

    @JsonProperty("action")
    private RAction action;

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

    public RAction getAction() {
        return action;
    }

    public void setAction(RAction action) {
        this.action = action;
    }
}
