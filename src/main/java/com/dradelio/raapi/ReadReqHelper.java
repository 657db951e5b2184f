package com.dradelio.raapi;

/** Marker for the service reading device status records over the CAN bus. */
public interface ReadReqHelper {
}
