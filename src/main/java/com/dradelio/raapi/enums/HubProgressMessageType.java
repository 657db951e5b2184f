package com.dradelio.raapi.enums;

/** Kind of a hub transfer progress message. */
public enum HubProgressMessageType {
    START,
    PROGRESS,
    END,
    ERROR
}
