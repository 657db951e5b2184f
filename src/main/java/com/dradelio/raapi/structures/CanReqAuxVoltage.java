package com.dradelio.raapi.structures;

/** Reply to a wired read of EEPROMSource.AuxVoltage (4 or 6 bytes), with the device's voltage scale. */
public class CanReqAuxVoltage extends RaStructure {

    /** Raw reading to volts; 1.0 leaves the reading unscaled. */
    protected final double scale;

    public CanReqAuxVoltage() {
        this(1.0);
    }

    public CanReqAuxVoltage(double scale) {
        this.scale = scale;
    }
}
