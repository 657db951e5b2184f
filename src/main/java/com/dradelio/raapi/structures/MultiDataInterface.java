package com.dradelio.raapi.structures;

/** A record of a multi-record location that can be inactive (supplied by the host). */
public interface MultiDataInterface {

    boolean isActive();

    /** Index of the active-flag byte in the record. */
    int getActiveByte();
}
