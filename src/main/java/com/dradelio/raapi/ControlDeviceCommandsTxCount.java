package com.dradelio.raapi;

/** Marker: a wireless command sender that sends with an RF repeat count. */
public interface ControlDeviceCommandsTxCount extends ControlDeviceCommands {
}
