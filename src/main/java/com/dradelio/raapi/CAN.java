package com.dradelio.raapi;

import com.dradelio.action.RActionWhoAmI;

import java.io.IOException;

/** Wired (CAN) device types and the are-you-there request. */
public class CAN {

    /** Are-you-there instruction; devices answer with an acknowledge (RActionAk). */
    private static final int ARE_YOU_THERE = 0xFB;

    /** The CanType the host device says it is, null if none. */
    public static CanType getType(Device device) {
        for (CanType type : CanType.values()) {
            if (device.isType(type.toString())) {
                return type;
            }
        }
        return null;
    }

    /** Sends are-you-there to room/channel; replies are collected by the caller. False = not sent. */
    public static boolean areYouThere(ControlDeviceWired dev, int room, int channel) throws IOException {
        return dev.sendMessage(room, channel, new byte[]{(byte) ARE_YOU_THERE});
    }

    /** Sends are-you-there to the room/channel of a who-am-I reply. */
    public static boolean areYouThere(ControlDeviceWired dev, RActionWhoAmI reply) throws IOException {
        return areYouThere(dev, reply.getOutputRoom(), reply.getOutputChannel());
    }

    /** The CanType of (type, subType): an exact match first, then a type that takes any subtype; null if unknown. */
    public static CanType translateType(int type, int subType) {
        CanType anySubType = null;
        for (CanType canType : CanType.values()) {
            if (canType.getType() != type) {
                continue;
            }
            if (canType.getSubType() == null) {
                anySubType = canType;
            } else if (canType.getSubType() == subType) {
                return canType;
            }
        }
        return anySubType;
    }

    /** The type name Device.isType matches: the CanType's name, or "Unknown type:subType". */
    public static String translateTypeString(int type, int subType) {
        CanType canType = translateType(type, subType);
        if (canType != null) {
            return canType.toString();
        }
        return "Unknown " + type + ":" + subType;
    }
}
