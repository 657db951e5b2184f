/*
 * Runs on its own thread and adds one acknowledgement entry to the shared newdevices list for each
 * BridgeControlDeviceImpl in cds, skipping other device kinds. Each entry wraps an RActionAkBridge
 * with type 1, subtype 2 and the bridge's MAC, plus three -1 values.
 */
package com.dradelio.racom;

import com.dradelio.action.CanAcknowledgeRoomChannel;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.RActionAkBridge;

import java.util.List;

public class TCPDeviceFindThread extends Thread {

    private final List<ControlDevice> cds;
    private final List<CanAcknowledgeRoomChannel> newdevices;

    TCPDeviceFindThread(List<ControlDevice> cds, List<CanAcknowledgeRoomChannel> newdevices) {
        this.cds = cds;
        this.newdevices = newdevices;
    }

    @Override
    public void run() {

        // Code that also synchronizes on newdevices sees all bridges added together. cds itself is
        // iterated without a lock.
        synchronized (newdevices) {
            for (ControlDevice cd : cds) {
                if (cd instanceof BridgeControlDeviceImpl) {
                    BridgeControlDeviceImpl bridge = (BridgeControlDeviceImpl) cd;
                    RActionAkBridge akBridge = new RActionAkBridge();
                    akBridge.setDevType(1);
                    akBridge.setDevSubType(2);
                    akBridge.setMacAddress(bridge.getMacAddress());
                    newdevices.add(new CanAcknowledgeRoomChannel(akBridge, -1, -1, -1));
                }
            }
        }
    }

}
