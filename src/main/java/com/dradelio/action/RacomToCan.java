package com.dradelio.action;

/**
 * Wireless word (command, data, sub data) to a CAN action. A word is the CAN frame [command, data,
 * sub data] except: 11 write (data at address sub data) = [11, address, 0, 0, data]; 52 level
 * with rate (rate, level) = [52, 0, level, rate, 0]; RGB (RGB565 low byte, high byte) = [0x53,
 * red, green, blue].
 */
public class RacomToCan {

    /** Same conversion whether the word is received or about to be sent. */
    public static RAction convert(int room, int channel, int cmd, int data, int subData, boolean received) {
        byte[] can;
        switch (cmd) {
            case 11:
                can = new byte[]{11, (byte) subData, 0, 0, (byte) data};
                break;
            case 52:
                can = new byte[]{52, 0, (byte) subData, (byte) data, 0};
                break;
            case RActionSetRgb.INSTRUCTION:
                int rgb = (data & 0xFF) | (subData & 0xFF) << 8;
                can = new byte[]{RActionSetRgb.INSTRUCTION, (byte) ((rgb >> 11) * 255 / 31),
                    (byte) ((rgb >> 5 & 0x3F) * 255 / 63), (byte) ((rgb & 0x1F) * 255 / 31)};
                break;
            default:
                can = new byte[]{(byte) cmd, (byte) data, (byte) subData};
        }
        return ActionHandler.handleData(room, channel, can);
    }
}
