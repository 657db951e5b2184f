package com.dradelio.raapi;

import com.dradelio.action.RAction;

import java.util.List;

/** A text-protocol bridge that reports received CAN frames. */
public interface BridgeControlDevice {

    /** Frames received; empty list if none. */
    List<RAction> getPackets();

    /** Next received frame; null on timeout. */
    RAction getPacket();
}
