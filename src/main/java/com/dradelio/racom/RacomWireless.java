package com.dradelio.racom;

import com.dradelio.raapi.structures.RacomWirelessIn;

import java.io.IOException;

public abstract class RacomWireless {

    private static final byte OUT_POLL = (byte) 0x00;
    private static final byte OUT_SEND = (byte) 0x01;
    private static final byte OUT_SETID = (byte) 0x02;
    private static final byte OUT_GETD = (byte) 0x03;

    private static final byte IN_POLL = (byte) 0x01;
    private static final byte IN_GETID = (byte) 0x03;
    
    public abstract void logError(final String data);
    
    public abstract byte getOutHidType();

    public abstract byte getInHidType();

    public abstract void progress(final int val);

    public abstract byte[] sendAndRecieve(final byte hidType, final byte[] txToSend, final int timeout) throws IOException;

    /**
     * A null house ID defaults to 1 and a null extended ID to 0. Both are sent as their low byte,
     * so 0x1FF goes as 0xFF.
     */
    public void setId(final Integer houseId, final Integer extendedHouseId) throws IOException {
        int eHouse = extendedHouseId != null ? extendedHouseId : 0x00;
        int house = houseId != null ? houseId : 0x01;
        final byte[] txData = {OUT_SETID, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) (house & 0xFF), (byte) (eHouse & 0xFF)};
        final byte[] rxData = sendAndRecieve(getOutHidType(), txData, 1000);
        // The reply must be at least 9 bytes long, carry the in-HID type and OUT_GETD, and echo
        // the house pair at positions 7 and 8. Anything else is an IOException.
        if (rxData == null || rxData.length < 9) {
            throw new IOException("House ID not set");
        } else if (rxData[0] != getInHidType()) {
            throw new IOException("Wrong Return packet #RW1");
        } else if (rxData[1] != OUT_GETD) {
            throw new IOException("Wrong Return packet #RW2");
        } else if (rxData[7] != (byte) (house & 0xFF)) {
            throw new IOException("Wrong Return packet #RW3");
        } else if (rxData[8] != (byte) (eHouse & 0xFF)) {
            throw new IOException("Wrong Return packet #RW4");
        }
    }

    /**
     * Uses subData 0 and a tx count of 3, and discards whether the send completed.
     */
    public void sendCommand(final int room, final int channel, final int instruction, final int data) throws IOException {
        sendCommand(room, channel, instruction, data, 0x00, 3);
    }

    public boolean sendCommand(final int room, final int channel, final int instruction, final int data, final int subData, final int txCount) throws IOException {
        // A valid send works like this:
        // Write [0x01, Room, Channel, Instruction, Data, SubData, TXCount]
        // Read[0x07, ...] This will be before the message HAS been sent.
        // Next call should have a large value and a result of 0x00 txCount
        // anything else means it did not get through or repeats are needed.
        // e.g [0x07, 0x00, 0x00]
        // But may also be [0x07, 0x00, 0x02] how low it counts depends on
        // were the device is in relation to the gateway.
        // after second calls we should have [0x07, 0x00, 0x00] if not we have a timeout.
        final byte[] request = {OUT_SEND,
            (byte) (room & 0xFF),
            (byte) (channel & 0xFF),
            (byte) (instruction & 0xFF),
            (byte) (data & 0xFF),
            (byte) (subData & 0xFF),
            (byte) (txCount & 0xFF)};
        sendRecieveIn(getOutHidType(), request);
        // if we get here we have [0x07, ...]. We can resend to get the count. but
        // will do this a number of times to wait for the count to reach 0.. means it has sent.
        final long startTime = System.currentTimeMillis();
        // Polls back to back for up to 2500 ms. Returns true once a reply reports a tx count of 0,
        // and false if the time runs out. Each poll may itself wait for the sendAndRecieve
        // timeout.
        while (System.currentTimeMillis() - startTime < 2500) {
            final RacomWirelessIn message = pollForMessage();
            if (message != null && message.getTxCount() == 0) {
                return true;
            }
        }
        return false;
    }

    public RacomWirelessIn pollForMessage() throws IOException {
        // send 0x00 to the device. If there is someting in it's rx queue it will return it.
        final byte[] request = {OUT_POLL};
        return sendRecieveIn(getOutHidType(), request);
    }

    /**
     * Returns null rather than throwing for a missing, short or mismatched reply.
     */
    private RacomWirelessIn sendRecieveIn(final byte usbType, final byte[] txData) throws IOException {
        final byte[] rxData = sendAndRecieve(usbType, txData, 1000);
        if (rxData == null) {
            return null;
        } else if (rxData.length < 3) {
            return null;
        } else if(txData[0] == OUT_SEND && rxData[0] != (byte)0x07) {
            return null;
        } else if(txData[0] == OUT_SETID && rxData[0] != (byte)0x08) {
            return null;
        } else if(txData[0] == OUT_GETD && rxData[0] != (byte)0x09) {
            return null;
        } else {
            final RacomWirelessIn wirelessIn = new RacomWirelessIn();
            // The first two reply bytes are dropped, so [0x07, a, b, c] yields the payload [b, c].
            final byte[] payload = new byte[rxData.length - 2];
            System.arraycopy(rxData, 2, payload, 0, rxData.length - 2);
            wirelessIn.setData(payload);
            return wirelessIn;
        }
    }
}
