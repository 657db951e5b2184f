package com.dradelio.raapi;

/** The Raklink device that is the parent of RAK circuits. */
public interface LinkDevice extends RoomChannel {
}
