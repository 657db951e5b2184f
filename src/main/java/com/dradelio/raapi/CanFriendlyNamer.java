package com.dradelio.raapi;

import com.dradelio.action.RAction;
import com.dradelio.racom.UDPFeedback;

import java.util.List;

/** Readable text for CAN actions and room/channel addresses. */
public class CanFriendlyNamer {

    /** Appends "room/channel - command" for the action, decoded as UDP feedback is. The list is not used. */
    public static void getFriendlyString(RAction action, List<?> list, StringBuilder sb) {
        UDPFeedback feedback = new UDPFeedback(action);
        feedback.buildRoomString(sb);
        byte[] payload = feedback.getCanData();
        if (payload != null) {
            feedback.buildCommandString(sb, payload, payload.length);
        }
    }

    /**
     * Appends e.g. "Room 5 Channel 2", or "Kitchen (Room 5) Channel 2" when the room is known.
     *
     * @param nameOnly with a known room, leave out the room number
     * @param showChannel append the channel
     * @param shortForm use "R5 C2" instead of the words
     */
    public static void getFriendlyRoomChannel(StringBuilder sb, int room, int channel, Room roomOrNull,
            boolean nameOnly, boolean showChannel, boolean shortForm) {
        String number = (shortForm ? "R" : "Room ") + room;
        if (roomOrNull == null) {
            sb.append(number);
        } else if (nameOnly) {
            sb.append(roomOrNull);
        } else {
            sb.append(roomOrNull).append(" (").append(number).append(')');
        }
        if (showChannel) {
            sb.append(shortForm ? " C" : " Channel ").append(channel);
        }
    }
}
