// Test double of the RAMPI RF gateway on its HID link: answers every request with the next reply.
package com.dradelio.stubs;

import com.dradelio.racom.RacomWireless;

import java.util.ArrayDeque;
import java.util.Deque;

public class WirelessGateway extends RacomWireless {
    public final Deque<byte[]> replies = new ArrayDeque<>();

    @Override
    public void logError(String data) {
    }

    @Override
    public byte getOutHidType() {
        return 2;
    }

    @Override
    public byte getInHidType() {
        return 8;
    }

    @Override
    public void progress(int val) {
    }

    @Override
    public byte[] sendAndRecieve(byte hidType, byte[] txToSend, int timeout) {
        return replies.poll();
    }
}
