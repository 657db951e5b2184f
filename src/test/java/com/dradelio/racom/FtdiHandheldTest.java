/*
 * Runs the FTDI handheld jobs of RacomImpl against handhelds served over the socket named by
 * RACOM_HID_SOCKET; without that variable, plugIn's assumption skips every test. bus holds the
 * handhelds in a fixed order, and find() lists them into devices in the same order, so one index
 * picks both the entry and its FtdiHandheld. After each test, disconnect() closes every listed
 * device, empties RacomImpl's list and drops the progress monitor. It also plugs every handheld
 * back in, since a test may have unplugged one.
 */
package com.dradelio.racom;

import com.dradelio.example.ConsoleHost;
import com.dradelio.example.ExampleDevice;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.stubs.FtdiHandheld;
import com.dradelio.stubs.HidStandIns;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** The FTDI handheld's jobs through RacomImpl, against the FTDI stand-ins below FTD2xxJ (stubs/ftd2xx). */
class FtdiHandheldTest {
    static HidStandIns bus;
    final RacomImpl racom = (RacomImpl) RacomHelper.get();
    final List<ControlDevice> devices = new ArrayList<>();
    final AtomicBoolean no = new AtomicBoolean(false);

    @BeforeAll
    static void plugIn() throws IOException {
        String socket = System.getenv("RACOM_HID_SOCKET");
        Assumptions.assumeTrue(socket != null, "needs the libftd2xx stand-in (surefire sets RACOM_HID_SOCKET)");
        bus = new HidStandIns(Path.of(socket));
        // The console host is registered only when no RAIOProvider is in the lookup yet, so one
        // registered by an earlier test stays.
        if (Lookup.getDefault().lookup(RAIOProvider.class) == null) {
            ConsoleHost.register();
        }
    }

    @AfterAll
    static void unplug() throws IOException {
        if (bus != null) {
            bus.close();
        }
    }

    @AfterEach
    void disconnect() {
        devices.forEach(racom::disconnect);
        racom.testAddControlDevice(List.of());
        racom.setProgressMonitor(null);
        bus.handhelds.forEach(bus::plug);
    }

    /** Finds the FTDI devices as RacomImpl.findControlDevices does: all unavailable until found again. */
    void find() {
        // On an Arm os.arch the test is skipped rather than failed.
        Assumptions.assumeFalse(RAHHDevice.isArmArchitecture(System.getProperty("os.arch")), "no FTDI on Arm");
        // The same list is reused, so entries from an earlier find are updated in place, and any
        // entry that RAHHDevice.find does not reach stays false.
        devices.forEach(d -> d.setAvailable(false));
        RAHHDevice.find(devices);
        racom.testAddControlDevice(devices);
    }

    /** Connects the entry find() listed for the given handheld; each entry opens its own device. */
    FtdiHandheld connect(int index) {
        find();
        assertTrue(racom.connect(devices.get(index)));
        return bus.handhelds.get(index);
    }

    @Test
    void findTypesEachBySerialAndFindsThemAgainAfterADisconnect() {
        find();
        // Types follow each handheld's serial, in bus order.
        assertEquals(List.of("MB1", "RAH-SMART", "FT-USB"), devices.stream().map(d -> ((RAHHDevice) d).getDeviceType()).toList());
        assertEquals("RAH-SMART Handheld", devices.get(1).getDeviceName());
        assertTrue(racom.connect(devices.get(0)));
        racom.disconnect(devices.get(0));
        // Unplugs the second handheld after the first has been connected and closed, then looks
        // again.
        bus.unplug(bus.handhelds.get(1), 0);
        find();
        // The list keeps all three entries, and only the unplugged handheld is unavailable.
        assertEquals(List.of(true, false, true), devices.stream().map(ControlDevice::isAvailable).toList());
    }

    @Test
    void connectsAndSendsCommands() throws IOException {
        // Clears the send logs that earlier tests may have filled.
        bus.handhelds.forEach(h -> h.link.sent.clear());
        FtdiHandheld smart = connect(1);
        assertArrayEquals(new byte[]{2, 1, 4}, racom.getCommDeviceVersion());
        assertTrue(racom.sendScene(5, 1, 3));
        assertTrue(racom.sendLevel(5, 2, 200, null));
        // These are the same bytes the bridge carries for these calls, written in decimal: 49 is
        // 0x31, 12 is 0x0C, and a level with no rate repeats 200.
        assertEquals(List.of("H1 R5 C1 49 1 3", "H1 R5 C2 12 200 200"), smart.link.sent);
        // Nothing reaches the first handheld, so commands go only to the connected one.
        assertEquals(List.of(), bus.handhelds.get(0).link.sent);
    }

    @Test
    void writesAndReadsItsOwnMemory() throws Exception {
        FtdiHandheld mb1 = connect(0);
        // Every method of this proxy does nothing and returns null.
        racom.setProgressMonitor((RProgressHandle) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RProgressHandle.class}, (proxy, method, args) -> null));
        EEPROMloc settings = new EEPROMloc(0x123, "Settings", RaStructure.class, 1, 8, EEPROMSource.Internal, 0, false);
        ExampleDevice handheld = new ExampleDevice("MB1", 0, 0, EnumSet.of(Ability.CONTROL_DEVICE_TRANSFER, Ability.FTDI_DEVICE), settings);
        byte[] data = {1, 2, 3, 4, 5, 6, 7, (byte) 0xFF};
        racom.uploadData(handheld, settings, data, TransferOption.AUTO, no);
        // 0x123 up to 0x12B covers the area's eight bytes in the handheld's memory.
        assertArrayEquals(data, Arrays.copyOfRange(mb1.memory, 0x123, 0x12B));
        // Changing the handheld's memory after the upload shows that the download reads the device
        // itself.
        mb1.memory[0x124] = 9;
        data[1] = 9;
        assertArrayEquals(data, racom.downloadData(handheld, settings, TransferOption.AUTO, no));
    }

    @Test
    void onArmFindOnlyMarksTheEntriesUnavailable() {
        RAHHDevice entry = new RAHHDevice();
        entry.setAvailable(true);
        devices.add(entry);
        String arch = System.getProperty("os.arch");
        // Setting os.arch to aarch64 sends RAHHDevice.find down its Arm path; the finally block
        // restores the real value.
        System.setProperty("os.arch", "aarch64");
        try {
            RAHHDevice.find(devices);
        } finally {
            System.setProperty("os.arch", arch);
        }
        // On Arm, find adds no entry and only clears availability.
        assertEquals(List.of(entry), devices);
        assertFalse(entry.isAvailable());
    }
}
