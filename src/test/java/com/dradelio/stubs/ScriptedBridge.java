// Test double of a bridge on its TCP text link: echoes "ro"/"ch" lines with OK, prompts after
// "tcan", and after a frame's hex line answers OK followed by the CAN lines in replies.
package com.dradelio.stubs;

import com.dradelio.action.RAction;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.racom.CustomBridgeControlDevice;
import com.dradelio.racom.RaInputOutputImpl;

import java.util.ArrayList;
import java.util.List;

public class ScriptedBridge extends CustomBridgeControlDevice {
    public final List<String> sent = new ArrayList<>();
    public List<String> replies = List.of();

    /** Prints the frames to the console without leaving that as the shared feedback output. */
    @Override
    public RAction parsePacket(String line) {
        RaInputOutput shared = ioString;
        ioString = shared != null ? shared : new RaInputOutputImpl();
        try {
            return super.parsePacket(line);
        } finally {
            ioString = shared;
        }
    }

    @Override
    public boolean sendStringCore(String line) {
        sent.add(line);
        if (line.equals("tcan")) {
            reda.addAll(List.of("Data?", ">"));
        } else if (line.startsWith("ro ") || line.startsWith("ch ")) {
            reda.addAll(List.of(line, "OK"));
        } else if (!line.isBlank()) {
            reda.add("OK");
            reda.addAll(replies);
        }
        return true;
    }
}
