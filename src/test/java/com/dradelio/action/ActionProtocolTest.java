/*
 * Tests the action protocol paths against stubs. A scripted bridge records the text lines it is
 * sent and replays reply lines; UDP feedback datagrams go straight into a UDPDeviceHandler; and
 * wireless words from a stub gateway are converted into CAN frames by RacomToCan and back by
 * CanToRacom. Expected actions are built with frame(), so the assertions compare RAction objects,
 * not raw bytes.
 */
package com.dradelio.action;

import com.dradelio.racom.UDPDeviceHandler;
import com.dradelio.raapi.structures.RacomWirelessIn;
import com.dradelio.stubs.ScriptedBridge;
import com.dradelio.stubs.WirelessGateway;
import com.dradelio.util.CanToRacom;
import com.dradelio.util.RgbColor;
import io.netty.buffer.Unpooled;
import io.netty.channel.socket.DatagramPacket;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class ActionProtocolTest {

    /** Frame head of unique id 300, room 261, channel 3. */
    static final String HEAD = "*04B10503,";

    /**
     * Builds the expected action through ActionHandler.handleData, the same path the code under
     * test uses. The ints are narrowed to bytes, so 200 is stored as (byte) 200.
     */
    static RAction frame(int room, int channel, int... data) {
        byte[] can = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            can[i] = (byte) data[i];
        }
        return ActionHandler.handleData(room, channel, can);
    }

    @Test
    void bridgeSendsFramesAsHexAndParsesReplyLines() throws Exception {
        ScriptedBridge bridge = new ScriptedBridge();
        // skipped: a non-packet line, a head too short for an address, a packet of another kind
        bridge.replies = List.of("not a packet", "*0102,01,FA", HEAD + "02,0C80", "*04b10503,03,fa112233");
        RActionLevel level = new RActionLevel();
        level.setLevel(0x80);
        RActionReplyData reply = bridge.sendAndReceive(261, 3, level, new AtomicBoolean());
        // The bridge is driven by text lines: room 261 goes out as "ro 5,1", then the channel,
        // "tcan", and the level frame as upper-case hex.
        assertEquals(List.of("ro 5,1", "ch 3", "tcan", "0C8080"), bridge.sent);
        // Only the last line is taken as the answer. Its lower-case hex is accepted, and the data
        // after FA is 11 22.
        assertArrayEquals(new byte[]{0x11, 0x22}, reply.getReplyData());
        assertEquals(List.of(300, 261, 3), List.of(reply.getActUniqueId(), reply.getActRoom(), reply.getActChannel()));

        bridge.replies = List.of(HEAD + "01,F9", HEAD + "03,FA1122");
        // An F9 line ends the exchange with null, even though an FA line follows it.
        assertNull(bridge.sendAndReceive(261, 3, level, new AtomicBoolean()), "NAK");

        // the short FB is the request itself
        bridge.replies = List.of(HEAD + "01,FB", HEAD + "06,FB0A01010203");
        List<RActionAk> acks = bridge.areYouThere(261, 3);
        assertEquals("FB", bridge.sent.get(bridge.sent.size() - 1));
        assertEquals(1, acks.size());
        assertEquals(List.of(10, 1), List.of(acks.get(0).getDevType(), acks.get(0).getDevSubType()));
        // From FB0A01010203: device type 0x0A is 10, sub type is 1, and the version is 1.2.3.
        assertArrayEquals(new byte[]{1, 2, 3}, acks.get(0).getVersion());
    }

    /**
     * Feeds one datagram from the loopback address with no channel context, then requires that the
     * handler has released its buffer.
     */
    static void datagram(UDPDeviceHandler handler, byte[] data) throws Exception {
        InetSocketAddress from = new InetSocketAddress(InetAddress.getLoopbackAddress(), 9761);
        DatagramPacket packet = new DatagramPacket(Unpooled.wrappedBuffer(data), from, from);
        handler.channelRead(null, packet);
        assertEquals(0, packet.refCnt(), "released once read");
    }

    @Test
    void udpFeedbackDecodedAndRepeatedFadeDropped() throws Exception {
        // Both packets carry room 261 as bytes 1, 5 and channel 3. As the expected frames show,
        // the bytes from the instruction up to, but not including, the final 0 become the frame.
        byte[] fade = {'S', 0, 1, 5, 3, 1, 0};
        byte[] level = {'S', 0, 1, 5, 3, 12, (byte) 200, (byte) 200, 0};
        for (int attempt = 0; ; attempt++) {
            UDPDeviceHandler handler = new UDPDeviceHandler();
            List<RAction> got = new ArrayList<>();
            handler.addRActionListener(e -> got.add(e.getAction()));
            long start = System.currentTimeMillis();
            datagram(handler, fade);
            datagram(handler, fade);
            // Dropping the repeated fade can only be checked when both sends land close together.
            // A slow pair starts over with a fresh handler, and the 21st slow try fails the test.
            if (System.currentTimeMillis() - start >= 5) { // outside the window: retry
                assertTrue(attempt < 20);
                continue;
            }
            // A two-byte packet, a packet of kind 'X' and a fade padded to 13 bytes all produce no
            // action.
            for (byte[] ignored : new byte[][]{{'S', 0}, {'X', 0, 1, 5, 3, 1, 0}, Arrays.copyOf(fade, 13)}) {
                datagram(handler, ignored);
            }
            // A fade with different content, instruction 2, is delivered.
            datagram(handler, new byte[]{'S', 0, 1, 5, 3, 2, 0}); // another fade
            datagram(handler, level);
            // The repeated level is delivered both times; of the repeats in this test, only the
            // fade is dropped.
            datagram(handler, level);
            datagram(handler, fade);
            // The final fade repeats the first one but comes after other packets, and it is
            // delivered.
            assertEquals(List.of(frame(261, 3, 1), frame(261, 3, 2), frame(261, 3, 12, 200, 200),
                    frame(261, 3, 12, 200, 200), frame(261, 3, 1)), got);
            assertInstanceOf(RActionFade.class, got.get(0));
            assertInstanceOf(RActionLevel.class, got.get(2));
            return;
        }
    }

    @Test
    void wirelessWordsConvertToCanActionsAndBack() throws IOException {
        // received: the gateway's poll reply, converted as RAMPI does
        WirelessGateway gateway = new WirelessGateway();
        // The two leading bytes precede the word the structure reads. The word is tx 0, flags 1
        // (new word), room 5, channel 2, command 52, data 3 (rate), sub data 200 (level).
        gateway.replies.add(new byte[]{8, 1, 0, 1, 5, 2, 52, 3, (byte) 200});
        gateway.replies.add(new byte[]{8, 1, 0, 1, 5, 2, 0x53, 0x00, (byte) 0xF8});
        // 52 becomes [52, 0, 200, 3, 0]. RGB565 0xF800 (low 0x00, high 0xF8) is pure red, and its
        // 5-bit red 31 comes back as 255.
        for (int[] can : new int[][]{{52, 0, 200, 3, 0}, {0x53, 255, 0, 0}}) {
            RacomWirelessIn in = gateway.pollForMessage();
            assertTrue(in.isNewWord());
            assertEquals(frame(5, 2, can), RacomToCan.convert(in.getRoom(), in.getChannel(), in.getCmd(),
                    in.getDataByte(), in.getSubDataByte(), true));
        }

        // sent: RacomImpl.sendRgb/sendColorTemperature words, converted back by the hub
        RActionSetRgb rgb = new RActionSetRgb();
        // Magenta: (255>>3)<<11 | 0 | 255>>3 = 0xF81F, which is sent as low 0x1F, high 0xF8.
        rgb.setRgb(new RgbColor(255, 0, 255));
        RActionSetColortemp ct = new RActionSetColortemp();
        ct.setKelvin(2700);
        assertArrayEquals(new int[]{0x53, 0x1F, 0xF8}, CanToRacom.process(rgb), "RGB565 low, high");
        for (RAction action : List.of(rgb, ct)) {
            int[] word = CanToRacom.process(action);
            // process puts the instruction back in word[0], so converting the word again must give
            // an equal action.
            assertEquals(action, RacomToCan.convert(0, 0, word[0], word[1], word[2], false));
        }
        // RAMPI.sendCommand words for a write and a level with rate
        int[] write = CanToRacom.process(11, new byte[]{0x20, 0, 0, 0x7F});
        // The write word is (0x7F, 0x20). The two middle address bytes are not carried, and they
        // come back as 0.
        assertEquals(frame(1, 1, 11, 0x20, 0, 0, 0x7F), RacomToCan.convert(1, 1, 11, write[1], write[2], true));
        int[] rated = CanToRacom.process(52, new byte[]{0, (byte) 200, 3});
        // Level with rate: the word is (rate 3, level 200), and the flag byte and trailing byte
        // return as 0.
        assertEquals(frame(1, 1, 52, 0, 200, 3, 0), RacomToCan.convert(1, 1, 52, rated[1], rated[2], true));
    }
}
