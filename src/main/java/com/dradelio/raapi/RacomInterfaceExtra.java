package com.dradelio.raapi;

/** Marker for the host-facing part of the communications service. */
public interface RacomInterfaceExtra {
}
