/*
 * Checks that the host's default Lookup returns this module's implementations of the transfer, RAK
 * and read-request services, and how a transfer route is chosen for a device with NFC tag memory.
 * ConnectedNfcReader is a control-device double: it connects and disconnects successfully, claims
 * only the SEND_NFC ability, and reports a fixed tag UID that matches the UID given to the example
 * devices. Each test sets the racom's control devices through testAddControlDevice, so the route
 * depends on the list it last passed. The first test empties that list again at its end.
 */
package com.dradelio.racom;

import com.dradelio.example.ExampleDevice;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.RacomTransfer;
import com.dradelio.raapi.RacomTransferDetails;
import com.dradelio.raapi.RakHelper;
import com.dradelio.raapi.ReadReqHelper;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.stubs.ScriptedBridge;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class LookupServicesTest {
    /**
     * Starts false and is never set in this class; it is passed wherever a cancellation flag is
     * taken.
     */
    static final AtomicBoolean NO = new AtomicBoolean();

    /** An NFC reader that is connected and has a tag in its field. */
    static class ConnectedNfcReader extends ControlDeviceImpl implements ControlDeviceNfc {
        protected boolean connectCore() {
            return true;
        }

        protected boolean disconnectCore() {
            return true;
        }

        protected void internalHouseUpdate(Integer house, Integer extendedHouse) {
        }

        public boolean isCapable(ControlDeviceAbility ability) {
            return ability == ControlDeviceAbility.SEND_NFC;
        }

        public byte[] getCommsVersion() {
            return new byte[]{1, 0, 0};
        }

        /**
         * Casts without checking, so any device that is not an NfcAdopter makes this throw
         * ClassCastException.
         */
        public NfcAdopter checkNFC(Device device) {
            return (NfcAdopter) device;
        }

        /**
         * Tag writes and reads here always report failure, with false and null.
         */
        public boolean putNfcEeprom(int address, byte[] data, int length, AtomicBoolean cancelled) {
            return false;
        }

        public byte[] readNfcEeprom(int address, int length, AtomicBoolean cancelled) {
            return null;
        }

        public String getCurrentUid() {
            return "E0040150AABBCCDD";
        }
    }

    @Test
    void hostFindsTheServicesAndTheTransferRoute() throws Exception {
        RacomImpl racom = (RacomImpl) RacomHelper.get();
        RacomTransfer transfer = Lookup.getDefault().lookup(RacomTransfer.class);
        assertTrue(transfer instanceof RacomTransferImpl);
        assertTrue(Lookup.getDefault().lookup(RakHelper.class) instanceof RakHelperImpl);
        assertTrue(Lookup.getDefault().lookup(ReadReqHelper.class) instanceof ReadReqHelperImpl);

        EEPROMloc tagMemory = new EEPROMloc(0x20, "Config", RaStructure.class, 1, 32, EEPROMSource.NFCReal, 0, false);
        ExampleDevice device = new ExampleDevice("DIM", 5, 1, EnumSet.of(Ability.NFC), tagMemory);
        // Same UID as getCurrentUid below, so the reader's tag is taken to be this device.
        device.setNfcUid("E0040150AABBCCDD");

        // With no control devices the AUTO route has nothing to use, so it throws, and the voltage
        // read returns null.
        racom.testAddControlDevice(List.of());
        assertThrows(TransferFailException.class,
                () -> transfer.getTransferDetails(false, device, tagMemory, TransferOption.AUTO, false));
        assertNull(Lookup.getDefault().lookup(ReadReqHelper.class).getVoltage(device, NO), "no wired device");
        byte[] kept = {1, 2};
        device.setData(tagMemory, kept);
        RacomTransferDetails gone = new RacomTransferDetails();
        gone.setTransferOption(TransferOption.NFC);
        // This reader is never connected, so the NFC download must throw and leave the stored {1,
        // 2} as it was.
        gone.setCurrentDevice(new ConnectedNfcReader());
        gone.setRoomChannel(device);
        assertThrows(TransferFailException.class, () -> new RacomDownloader(null).startSetDevice(gone, tagMemory, NO),
                "the reader is no longer connected");
        assertArrayEquals(kept, device.getData(tagMemory));

        ConnectedNfcReader reader = new ConnectedNfcReader();
        reader.setAvailable(true);
        // Available and connected, so the AUTO lookup below can pick it.
        reader.connect();
        racom.testAddControlDevice(List.of(reader));
        RacomTransferDetails route = transfer.getTransferDetails(false, device, tagMemory, TransferOption.AUTO, false);
        assertEquals(TransferOption.NFC, route.getTransferOption());
        assertSame(reader, route.getCurrentDevice());
        // Answers null instead of false for abilities it lacks; the route must still come out as
        // NFC.
        ExampleDevice unknowing = new ExampleDevice("DIM", 5, 1, EnumSet.of(Ability.NFC), tagMemory) {
            public Boolean isCapable(Ability ability) {
                return super.isCapable(ability) ? true : null;
            }
        };
        unknowing.setNfcUid("E0040150AABBCCDD");
        assertEquals(TransferOption.NFC, transfer.getTransferDetails(false, unknowing, tagMemory, TransferOption.AUTO, false)
                .getTransferOption(), "an unknown capability counts as not capable");
        // Leaves the racom from RacomHelper with no control devices.
        racom.testAddControlDevice(List.of());
    }

    @Test
    void aDeviceThatFailsToConnectIsNotTakenAsConnected() throws Exception {
        // A separate RacomImpl, so these devices do not reach the one RacomHelper returns.
        RacomImpl racom = new RacomImpl();
        // The only device is available but its connect fails, so sendCommand(5, 1, 3) must return
        // false.
        ScriptedBridge failing = new ScriptedBridge() {
            public boolean connectCore() {
                return false;
            }
        };
        failing.setAvailable(true);
        racom.testAddControlDevice(List.of(failing));
        assertFalse(racom.sendCommand(5, 1, 3));

        ConnectedNfcReader reader = new ConnectedNfcReader();
        reader.setAvailable(true);
        reader.connect();
        racom.testAddControlDevice(List.of(reader));
        assertNull(racom.getCommDeviceVersion(), "connected, but no primary device");
        // Disconnects the reader that the test connected.
        reader.disconnect();
    }
}
