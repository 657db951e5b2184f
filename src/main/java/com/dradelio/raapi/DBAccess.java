package com.dradelio.raapi;

/** Host database service. */
public interface DBAccess {

    /** Current house; null if none. */
    House getHouse();
}
