package com.dradelio.raapi;

/** Addressing scope of a command forwarded to a RAK box. */
public enum Rako485Type {
    HOUSE(0),
    GROUP(1),
    ROOM(2);

    private final int roomNumber;

    Rako485Type(int roomNumber) {
        this.roomNumber = roomNumber;
    }

    /** Room byte of the legacy frame. */
    public int getRoomNumber() {
        return roomNumber;
    }
}
