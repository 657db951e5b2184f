package com.dradelio.raapi;

import java.util.List;

/** Host house record. */
public interface House {

    Integer getHouseId();

    Integer getExtendedHouseId();

    List<Room> getRoomList();

    /** Rooms with that number; may be null. */
    List<Room> findRoomsForId(int roomId);
}
