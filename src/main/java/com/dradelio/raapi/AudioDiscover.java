package com.dradelio.raapi;

/** Marker for an audio device found by discovery. */
public interface AudioDiscover {
}
