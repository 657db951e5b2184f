package com.dradelio.rasoft;

import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.Device;

import java.util.List;

/**
 * Host-supplied (Lookup) helper that asks the user about connecting control devices.
 */
public interface CommsHelper {

    ControlDevice ensureConnected(ControlDevice existing, ControlDevice primary, Device selected);

    void warnWrongHouse(ControlDevice device);

    boolean nothingFoundAskRefresh();

    void warnCommunicationLost();

    ControlDevice askConnect(List<ControlDevice> devices);
}
