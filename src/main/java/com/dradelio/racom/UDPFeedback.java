/*
 * Turns a status packet, or an RAction, into a one-line readable description of its room, channel
 * and command. handleStatus builds an instance from raw packet bytes, writes the room and channel
 * part through buildRoomString, then decodes the CAN payload with buildCommandString. The room
 * name comes from the house in the DBAccess service when exactly one room has the id. The command
 * text is chosen by the first CAN byte, and the following bytes act as its parameters.
 */
package com.dradelio.racom;

import com.dradelio.action.RAction;
import com.dradelio.action.RActionAk;
import com.dradelio.action.RActionLevel;
import com.dradelio.action.RActionReplyData;
import com.dradelio.action.RActionScene;
import com.dradelio.raapi.CanFriendlyNamer;
import com.dradelio.raapi.DBAccess;
import com.dradelio.raapi.LevelString;
import com.dradelio.raapi.RFadeRate;
import com.dradelio.raapi.Room;
import com.dradelio.raapi.structures.ActionStructure;

import java.util.List;

import org.openide.util.Lookup;

public class UDPFeedback {

    /**
     * Room id, at most 10 bits when parsed from a packet.
     */
    private int room;
    private int channel;
    /**
     * CAN payload: byte 0 is the command and the following bytes are its parameters.
     */
    private byte[] canData;

    /**
     * Returns null when the command adds no text, for example command 250. Packets shorter than 6
     * bytes give "No command"; those with no CAN data end in it.
     */
    public static String handleStatus(final byte[] byteData, int length) {
        // The constructor reads bytes 2 to 4, so it needs at least 6 bytes; a 6-byte packet yields
        // an empty payload and ends in No command.
        if (byteData.length < 6) {
            return "No command";
        }
        UDPFeedback inst = new UDPFeedback(byteData, length);
        StringBuilder sb = new StringBuilder();
        inst.buildRoomString(sb);

        // The packet constructor never leaves canData null, so the length test decides between a
        // decoded command and the No command suffix.
        if (byteData.length > 6 && inst.getCanData() != null) {
            int beforeLength = sb.length();
            inst.buildCommandString(sb, inst.getCanData(), length);

            // An unchanged builder means the command produced no text, so the room prefix is
            // discarded as well.
            if (beforeLength == sb.length()) {
                return null;
            }
            return sb.toString();
        }
        sb.append("No command");

        return sb.toString();
    }

    public UDPFeedback(RAction action) {
        room = action.getActRoom();
        channel = action.getActChannel();
        canData = action.getPayload();
    }

    public UDPFeedback(int room, int channel, byte[] canData) {
        this.room = room;
        this.channel = channel;
        this.canData = canData;

    }

    /**
     * The length argument is ignored; the layout is taken from the array size.
     */
    public UDPFeedback(final byte[] byteData, int length) {

        // The low 2 bits of byte 2 become the high bits of the room and byte 3 its low byte: byte
        // 2 = 0x05 and byte 3 = 0x2C give 1*256 + 44 = 300.
        room = ((byteData[2] & 3)) << 8;
        room += byteData[3] & 0xFF;
        channel = byteData[4] & 0xFF;

        // The payload runs from byte 5 up to, but not including, the last byte; a 9-byte packet
        // gives 3 bytes, indices 5 to 7.
        canData = new byte[byteData.length - 5 - 1];
        System.arraycopy(byteData, 5, canData, 0, canData.length);
    }

    public void buildRoomString(StringBuilder sb) {

        Room matchedRoom = null;
        DBAccess dba = Lookup.getDefault().lookup(DBAccess.class);
        if (dba != null) {

            if (dba.getHouse() != null) {

                List<Room> findRoomsForId = dba.getHouse().findRoomsForId(room);

                if (findRoomsForId != null) {

                    // Zero or several rooms with this id leave matchedRoom null, so the namer
                    // works from the numbers alone.
                    if (findRoomsForId.size() == 1) {
                        matchedRoom = findRoomsForId.get(0);

                    }
                }
            }
        }

        CanFriendlyNamer.getFriendlyRoomChannel(sb, room, channel, matchedRoom, false, true, false);

        // The separator is part of the prefix that handleStatus measures before decoding the
        // command.
        sb.append(" - ");
    }

    public void buildCommandString(StringBuilder sb, byte[] canData, int length) {
        int command;
        // Missing bytes become -1, so each case can tell an absent parameter from a zero one; -1
        // also fails the tests that use >> on d1.
        if (canData.length > 0) {

            command = canData[0] & 0xFF;
        } else {
            command = -1;
        }
        int d1;
        if (canData.length > 1) {

            d1 = canData[1] & 0xFF;
        } else {
            d1 = -1;
        }
        int d2;
        if (canData.length > 2) {

            d2 = canData[2] & 0xFF;
        } else {
            d2 = -1;
        }
        int d3;
        if (canData.length > 3) {

            d3 = canData[3] & 0xFF;
        } else {
            d3 = -1;
        }
        int d4;
        if (canData.length > 4) {

            d4 = canData[4] & 0xFF;
        } else {
            d4 = -1;
        }
        int d5;
        if (canData.length > 5) {

            d5 = canData[5] & 0xFF;
        } else {
            d5 = -1;
        }
        int d6;
        if (canData.length > 6) {

            d6 = canData[6] & 0xFF;
        } else {
            d6 = -1;
        }

        // Set by fade, level and scene commands; the rate is printed only if payload bytes 3 and 4
        // also exist.
        boolean showRate = false;
        switch (command) {
            case 0:
                sb.append("Off");
                break;

            case 2:
            case 1:
            case 50:
                // Command 1 fixes the direction as Up and command 2 as Down; both leave bit 7
                // clear, so a rate may follow. Command 50 takes the direction from bit 0 of d1,
                // and a missing d1 of -1 reads as Down.
                if (command == 1) {
                    d1 = 0;
                } else if (command == 2) {
                    d1 = 1;
                }
                sb.append("Fade ").append((d1 & 1) == 1 ? "Down" : "Up");
                if ((d1 != -1) && ((d1 & (1 << 7)) == 0)) {
                    showRate = true;
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
                // Commands 3 to 6 print as LScene 1 to 4.
                sb.append("LScene ").append(command - 2);
                break;

            case 7:
                sb.append("Program Mode");
                break;

            case 8: // Ident
                sb.append("Ident");
                break;

            case RActionLevel.INSTRUCTION: // Level, value in D1
                // The level instruction carries its value in d1, so it is copied into d2 and falls
                // through to the d2 case; the rate test then checks bit 0 of that same value.
                d2 = d1;
            case 52: // Level, value in D2
                sb.append(LevelString.intAsString(d2));
            if ((d1 != -1) && ((d1 & 0x000001) == 0)) {
                showRate = true;
            }
            break;

            case 11: // Write Address
                // The address is little-endian over d1 to d3: d1 = 0x10, d2 = 0x02 and d3 = 0 give
                // 16 + 512 = 528. d4 is printed as two hex digits.
                int address = d1 + (d2 << 8) + (d3 << 16);
                sb.append("Write address ").append(address).append(" data ").append(String.format("%02X", d4));

                break;

            case 13: // Store
                sb.append("Store");
                break;

            case 15: // Stop
                sb.append("Stop");
                break;

            case 34: // Write Address D1D2
                address = d1 + (d2 << 8);
                sb.append("Write address ").append(address);
                break;

            case 36: // Read Data
                sb.append("Read Data");
                // Returns instead of breaking, so no fade rate is considered.
                return;

            case 42: // Map Control
                sb.append("Map Control ");
                // For byte values, d1 >> 7 == 1 means bit 7 is set; a missing d1 of -1 shifts to
                // -1 and goes on to the bit 0 test.
                if (d1 >> 7 == 1) {
                    sb.append("Map All ");
                } else if ((d1 & 1) == 1) {
                    sb.append("Enable ");
                } else {
                    sb.append("Disable ");
                }

                // Map numbers are shown 1-based, so raw 0 and 4 print as 1->5.
                sb.append(d2 + 1).append("->").append(d3 + 1);
                break;

            case 44: // Macro Control
                sb.append("Macro Control ");
                if (d1 == 1) {
                    sb.append("Enable ");
                } else {
                    sb.append("Disable ");
                }
                // The raw d1 flag is repeated at the end, after the 1-based numbers.
                sb.append(d2 + 1).append(",").append(d3 + 1).append("->").append(d4 + 1).append(",").append(d5 + 1).append(" = ").append(d1);
                break;

            case 46: // Event Control
                sb.append("Event Control ");
                if (d1 == 1) {
                    sb.append("Enable ");
                } else {
                    sb.append("Disable ");
                }

                sb.append(d2 + 1).append("->").append(d3 + 1);
                break;

            case 48: // Macro
                // Macro and step are shown 1-based; step 0 is left out, so the first step never
                // appears as Step 1.
                int macroNumber = d2 & 0xFF;
                int macroStep = d3 & 0xFF;
                String state;
                switch (d1) {
                    case 0:
                        state = "Stop";
                        break;
                    case 1:
                        state = "Start";
                        break;
                    case 2:
                        state = "Pause";
                        break;
                    case 3:
                        state = "Continue";
                        break;
                    default:
                        state = "Unknown " + d1;

                }

                sb.append("Macro ");
                sb.append(macroNumber + 1);
                if (macroStep != 0) {
                    sb.append(" Step ");
                    sb.append(macroStep + 1);
                }
                sb.append(" ");
                sb.append(state);
                break;

            case RActionScene.INSTRUCTION: // Scene
                sb.append("Scene ").append(d2);
                if (d1 != -1 && (d1 & 0x000001) == 0) {
                    showRate = true;
                }
                break;

            case 51: // Toggle
            case 53: // Toggle
                sb.append("Toggle ");
                // Bit 7 of d1 selects a level toggle; otherwise d1 from 64 to 127 gives d1 >> 6 ==
                // 1 and a fade toggle, and lower values give a scene toggle. Bit 0 of d3 chooses
                // On or Off.
                if (d1 >> 7 == 1) {
                    sb.append(LevelString.intAsString(d2));
                } else if (d1 >> 6 == 1) {
                    sb.append("Fade ");
                } else {
                    sb.append("Scene ");
                    sb.append(d2);
                }

                if ((d3 & 1) == 1) {
                    sb.append(" On ");
                } else {
                    sb.append(" Off ");
                }
                break;

            case 64:
                sb.append("Audio: ");
                if (d1 == 0) {
                    sb.append("Mute/Unmute");
                } else {
                    // Audio action names are looked up at d6 + 1 with index 0 excluded, so a
                    // missing d6 of -1 prints other.
                    if ((d6 + 1 > 0) && ((d6 + 1) < ActionStructure.audioActions.length)) {
                        sb.append(ActionStructure.audioActions[d6 + 1]);
                    } else {
                        sb.append("other");
                    }
                }
                break;

            case 96: // DALI
                sb.append("DALI command");
                break;

            case RActionReplyData.INSTRUCTION:
                // Reply-data packets append nothing, which makes handleStatus return null.
                return;

            case RActionAk.INSTRUCTION:
                sb.append("Rasoft Wired Device Discovery");
                break;

            case 253:
                sb.append("Wired Device Discovery");
                break;

            default:
                // The command number follows Unknown with no space, for example Unknown77.
                sb.append("Unknown").append(command);
                break;
        }

        if (showRate) {
            if ((d3 != -1) && (d4 != -1)) {
                sb.append(" + Fade Rate");
                RFadeRate rfr = new RFadeRate();
                // The rate is decoded from the raw signed payload bytes 3 and 4, not from the
                // masked d3 and d4.
                rfr.setValueFromWired(canData[3], canData[4]);
                sb.append(" (").append(rfr.toString()).append(")");
            }
        }
    }

    public byte[] getCanData() {
        return canData;
    }

    public void setCanData(byte[] canData) {
        this.canData = canData;
    }

    public int getRoom() {
        return room;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

}
