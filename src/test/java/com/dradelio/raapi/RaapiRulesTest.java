/*
 * Checks two rule sets through what they return: how a discovery reply string becomes a control
 * device, and which device info an upgrade file accepts. discovered() parses the reply with
 * UdpDiscoveredDevice.createFromDiscoveryString and hands it, with the loopback address as sender,
 * to UDPDiscover.createDeviceFromDiscovery. upgradeCheck() builds an UpgradeTarget over a ten-byte
 * info array and turns the IOException from verifyDeviceType into its message. Each test can
 * therefore compare plain strings or null.
 */
package com.dradelio.raapi;

import com.dradelio.racom.BridgeControlDeviceImpl;
import com.dradelio.racom.HubControlDeviceImpl;
import com.dradelio.racom.UDPDiscover;
import com.dradelio.stubs.UpgradeTarget;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class RaapiRulesTest {

    /**
     * The loopback address is given as the sender; these tests read only what is parsed from the
     * reply.
     */
    static ControlDevice discovered(String reply) {
        return UDPDiscover.createDeviceFromDiscovery(UdpDiscoveredDevice.createFromDiscoveryString(reply),
                InetAddress.getLoopbackAddress());
    }

    @Test
    void discoveryReplyMakesTheRightDevice() {
        BridgeControlDeviceImpl bridge = assertInstanceOf(BridgeControlDeviceImpl.class,
                discovered("RAKO BRIDGE\r\nMAC:00:0e:c6:a1:b2:c3\r\nAUTH:1\r\n"));
        assertEquals("RAKO BRIDGE", bridge.getDeviceName());
        assertEquals("RAKO BRIDGE", bridge.getDiscoveredName());
        // The reply writes the MAC with colons and lower-case hex, but it comes back upper-cased
        // and joined with dashes.
        assertEquals("00-0E-C6-A1-B2-C3", bridge.getMacAddress());
        assertTrue(bridge.isPasswordProtected());
        assertEquals("Bridge", bridge.getDeviceType());

        // A HUB reply with HUB:4 gives a HubControlDeviceImpl that keeps 4 as its discovery
        // version.
        HubControlDeviceImpl hub = assertInstanceOf(HubControlDeviceImpl.class,
                discovered("HUB\r\nMAC=000EC6A1B2C4\r\nHUB:4\r\n"));
        assertEquals(4, hub.getHubDiscoveryVersion());
        // Twelve bare hex digits after MAC= come back in the same dashed upper-case form.
        assertEquals("00-0E-C6-A1-B2-C4", hub.getMacAddress());

        // below the hub API version a hub is driven as a bridge
        BridgeControlDeviceImpl oldHub = assertInstanceOf(BridgeControlDeviceImpl.class,
                discovered("HUB\r\n000ec6a1b2c5\r\nHUB:3"));
        assertEquals("Hub", oldHub.getDeviceType());
        // This reply has no AUTH line, no MAC prefix and no trailing CRLF, and the bridge it
        // yields is not password protected.
        assertFalse(oldHub.isPasswordProtected());

        // A reply without a MAC yields null rather than a device.
        assertNull(discovered("NO MAC\r\nHUB:4\r\n"));
    }

    /** verifyDeviceType's failure, null if it passes; the file declared fileType:fileSub. */
    static String upgradeCheck(int fileType, int fileSub, int... info) {
        // Always ten bytes, zero past the given values, so a short list such as the two bytes in
        // the last case still fills the array.
        byte[] bytes = new byte[10];
        for (int i = 0; i < info.length; i++) {
            bytes[i] = (byte) info[i];
        }
        try {
            // The flag is fresh and never set by upgradeCheck.
            new UpgradeTarget(fileType, fileSub, bytes).verifyDeviceType(new AtomicBoolean());
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    void upgradeChecksTheDeviceInfoReadFromTheDevice() {
        // info bytes: type, subtype, bootloader version, firmware version (kept equal here)
        assertNull(upgradeCheck(11, 1, 11, 1, 1, 0, 5, 1, 0, 5));
        // Version 1.1.0 passes just as 1.0.5 does, while 1.0.4 next fails, so for type 11 subtype
        // 1 the floor lies at 1.0.5.
        assertNull(upgradeCheck(11, 1, 11, 1, 1, 1, 0, 1, 1, 0));
        assertTrue(upgradeCheck(11, 1, 11, 1, 1, 0, 4, 1, 0, 4).contains("not high enough"));
        // any subtype of type 15 is RNC_XXX, which needs only 1.0.3; unknown types need 1.0.4
        assertNull(upgradeCheck(15, 9, 15, 9, 1, 0, 3, 1, 0, 3));
        // At the same 1.0.3 that passed for type 15, unknown type 99 fails, because it needs the
        // higher 1.0.4.
        assertTrue(upgradeCheck(99, 1, 99, 1, 1, 0, 3, 1, 0, 3).contains("not high enough"));

        // The file says subtype 2 and the device reports 1, and that mismatch alone gives a
        // message starting 'Wrong Device Type'.
        assertTrue(upgradeCheck(11, 2, 11, 1, 1, 0, 5, 1, 0, 5).startsWith("Wrong Device Type"));
        // Bootloader bytes of all 0xFF are reported as invalid, even with a firmware version of
        // 1.0.5 that passes elsewhere.
        assertTrue(upgradeCheck(11, 1, 11, 1, 0xFF, 0xFF, 0xFF, 1, 0, 5).contains("bootloader version is invalid"));
        // A declared type and subtype of -1 give exactly 'Invalid File', whatever info the device
        // holds.
        assertEquals("Invalid File", upgradeCheck(-1, -1, 11, 1));
    }
}
