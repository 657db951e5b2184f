package com.dradelio.action;

import java.util.Arrays;

/**
 * Turns received CAN frames into actions. The bridge reports a frame as "*head,length,data": head
 * is the 4-byte address [unique id bits 13-6, unique id bits 5-0 << 2 | room bits 9-8, room bits
 * 7-0, channel], data the CAN data (instruction, d1...).
 */
public class ActionHandler {

    public static RAction handleData(byte[] head, byte[] data, byte length) {
        if (head.length < 4) {
            return null;
        }
        int room = (head[1] & 0x03) << 8 | head[2] & 0xFF;
        RAction action = handleData(room, head[3] & 0xFF,
                Arrays.copyOf(data, Math.min(length & 0xFF, data.length)));
        if (action != null) {
            action.actUniqueId = (head[0] & 0xFF) << 6 | (head[1] & 0xFF) >> 2;
        }
        return action;
    }

    /** The action for the CAN data (canData[0] = instruction) at room/channel; null if no data. */
    public static RAction handleData(int room, int channel, byte[] canData) {
        if (canData.length == 0) {
            return null;
        }
        RAction action;
        switch (canData[0] & 0xFF) {
            case 1:
            case 2:
            case 50:
                action = new RActionFade();
                break;
            case RActionLevel.INSTRUCTION:
            case 52:
                action = new RActionLevel();
                break;
            case RActionScene.INSTRUCTION:
                action = new RActionScene();
                break;
            case RActionSetRgb.INSTRUCTION:
                action = new RActionSetRgb();
                break;
            case RActionSetColortemp.INSTRUCTION:
                action = new RActionSetColortemp();
                break;
            case RActionWhoAmI.INSTRUCTION:
                action = new RActionWhoAmI();
                break;
            case RReplyNak.INSTRUCTION:
                action = new RReplyNak();
                break;
            case RActionReplyData.INSTRUCTION:
                RActionReplyData reply = new RActionReplyData();
                reply.setReplyData(Arrays.copyOfRange(canData, 1, canData.length));
                action = reply;
                break;
            case RActionAk.INSTRUCTION:
                // Shorter frames are the are-you-there request itself.
                if (canData.length < 6) {
                    action = new RAction();
                    break;
                }
                RActionAk ak = new RActionAk();
                ak.setDevType(canData[1] & 0xFF);
                ak.setDevSubType(canData[2] & 0xFF);
                ak.setVersion(Arrays.copyOfRange(canData, 3, canData.length));
                action = ak;
                break;
            default:
                action = new RAction();
        }
        action.setActRoom(room);
        action.setActChannel(channel);
        action.payload = canData;
        return action;
    }
}
