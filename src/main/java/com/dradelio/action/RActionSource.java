package com.dradelio.action;

/** Where an action event came from. */
public enum RActionSource {
    LEGACYUDP
}
