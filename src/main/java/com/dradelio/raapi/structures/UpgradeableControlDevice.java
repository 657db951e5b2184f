package com.dradelio.raapi.structures;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** A control device that can upgrade its own firmware. */
public interface UpgradeableControlDevice {

    void upgradeSelf(File file, AtomicBoolean cancelled) throws IOException;

    String[] getUpgradeSections();

    String[] getUpgradeDeviceNames();
}
