// Test double of a device being upgraded: its memory at 32 holds the given device info, and the
// upgrade file declared the given type:subtype.
package com.dradelio.stubs;

import com.dradelio.racom.EasyUpgrade;

import java.util.concurrent.atomic.AtomicBoolean;

public class UpgradeTarget extends EasyUpgrade {
    private final byte[] info;

    public UpgradeTarget(int fileType, int fileSubType, byte[] info) {
        type = fileType;
        subType = fileSubType;
        this.info = info;
    }

    @Override
    public void putEeprom(int add, byte[] data, int upLength, boolean increaseProgress, AtomicBoolean cancelled) {
    }

    @Override
    public byte[] readEEProm(int add, int length, AtomicBoolean cancelled) {
        return info;
    }

    @Override
    public void progressMessage(String message) {
    }

    @Override
    public void restartDevice() {
    }

    @Override
    public void complete(boolean success) {
    }

    @Override
    public void delay(long time) {
    }
}
