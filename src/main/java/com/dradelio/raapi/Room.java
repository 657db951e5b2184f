package com.dradelio.raapi;

/** Host room record, sent to the hub as JSON. */
public interface Room {
}
