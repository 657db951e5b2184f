package com.dradelio.raapi;

/** Marker: a plain room/channel target reached wirelessly. */
public interface RoomChannelBasic extends RoomChannel {
}
