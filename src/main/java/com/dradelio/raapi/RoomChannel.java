package com.dradelio.raapi;

/** A room/channel address. */
public interface RoomChannel {

    Integer getRoom();

    Integer getChannel();
}
