package com.dradelio.raapi;

import com.dradelio.action.RActionAk;

/** A device that takes its type and version from an are-you-there reply. */
public interface DeviceVersionType {

    void receiveCanAcknowlege(RActionAk ak);
}
