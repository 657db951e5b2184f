package com.dradelio.raapi.structures;

import com.dradelio.action.ActionHandler;
import com.dradelio.action.RAction;
import com.dradelio.raapi.CanFriendlyNamer;
import com.dradelio.util.Raw;

import java.util.Arrays;
import java.util.List;

/**
 * A CAN action record starting at getActionStart(): room (high 2 bits, low byte), channel, then
 * the CAN data (command, d1...).
 */
public class ActionStructure extends RaStructure {

    /** Audio action names, indexed by the audio command's d6 + 1. */
    public static final String[] audioActions = {"None", "Play", "Pause", "Stop", "Next", "Previous",
        "Volume Up", "Volume Down", "Mute", "Unmute"};

    public int getActionStart() {
        return 0;
    }

    /** Appends readable text of the action; rooms is handed to CanFriendlyNamer. */
    public void getQuickTextWithRoom(StringBuilder sb, List<?> rooms, boolean flag) {
        int start = getActionStart();
        int room = ((data[start] & 0x03) << 8) | (data[start + 1] & 0xFF);
        int channel = data[start + 2] & 0xFF;
        byte[] canData = Arrays.copyOfRange(data, start + 3, data.length);
        RAction action = ActionHandler.handleData(room, channel, canData);
        if (action != null) {
            CanFriendlyNamer.getFriendlyString(action, rooms, sb);
        } else {
            sb.append(room).append(':').append(channel).append(' ').append(Raw.ByteArrayTohexString(canData));
        }
    }
}
