package com.dradelio.raapi;

/** The communications service: the registry of control devices. */
public interface RacomInterface {

    void disconnect(ControlDevice device);

    /** First available, connected device with the ability; null if none. */
    ControlDevice getCapableConnectedDevice(ControlDeviceAbility ability);

    /** The control device that is this database device; null if none. */
    ControlDevice findRealDevice(Device device);

    /** true = not connected to the device. */
    boolean notConnectedToDevice(Device device);

    /** true = no connected device with the ability; null ability = any device. */
    boolean notConnected(ControlDeviceAbility ability);

    /** Connected CAN bus device or null. */
    ControlDeviceWired getConnectedWiredDevice();
}
