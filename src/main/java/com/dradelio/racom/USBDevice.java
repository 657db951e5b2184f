/*
 * Drives a USB HID text interface as a StringDeviceImpl. Outgoing strings get a carriage return,
 * are encoded as Windows-1252 and are split into 8-byte reports by sendBytes. Incoming reports are
 * read by readLine and split into lines by processStringInput, which passes each line to
 * handleReceiveData and queues unhandled lines and > prompts in reda. The anonymous
 * HidControlDevice held in hidTalk supplies the vendor and product ids and forwards availability,
 * connect and disconnect events back to this device.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDeviceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.openide.util.Exceptions;

public class USBDevice extends StringDeviceImpl {

    /**
     * HID transport; its callbacks reach back into this device, and every send, read, connect and
     * disconnect goes through it.
     */
    private final HidControlDevice hidTalk;

    /*
     * pass through the vendor id
     */
    public static List<Short> getVidStatic() {
       
        Short v1 = (short)0x4d8;
        return Arrays.asList(v1);
    }

    public static List<Short> getPidStatic() {
       Short p1 = (short)0x1110;
        return Arrays.asList(p1);

    }
       /**
        * Collects the characters of the current incoming line across reports until a CR or LF
        * arrives.
        */
       private StringBuilder readBuffer = new StringBuilder();


    public USBDevice() {

        
        super();
        
        hidTalk = new HidControlDevice() {

            @Override
            public List<Short> getVid() {
                return USBDevice.getVidStatic();
            }

            @Override
            public List<Short> getPid() {
                return USBDevice.getPidStatic();
            }

            @Override
            public void setAvailableHid(boolean available) {
                USBDevice.this.setAvailable(available);
            }

            @Override
            public void disconnectHid() {
                USBDevice.this.disconnect();
            }

            @Override
            public void didConnect() {
                // Clears the cached house values on each HID connect, so they are unknown after a
                // reconnect.
                USBDevice.this.currentHouse = null;
                USBDevice.this.currentExtendedHouse = null;

            }

            @Override
            public boolean rejectInputReport(byte reportID, byte[] receiveData, int bytesRead) {
                return true;
            }

            @Override
            public int hidBufferSize() {
                // Eight bytes matches the reports built in sendBytes: one header byte plus seven
                // data bytes.
                return 8;
            }
        };
    }

    @Override
    public boolean sendStringCore(String input) {

        try {
            // The carriage return ends the command line; an encoding or send failure returns false
            // instead of throwing.
            return sendBytes((input + "\r").getBytes("Windows-1252"));
        } catch (UnsupportedEncodingException ex) {
            RaExceptions.printStackTrace(ex);
            return false;
        } catch (ControlDeviceException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        }

    }

    public boolean sendBytes(byte[] longSend) throws ControlDeviceException {

        if (hidTalk.isConnected()) {

            byte[] toSend = new byte[8];

            int lengthleft = longSend.length;
            // send in chunks of 7 bytes, the first byte holds the chunk length in its high nibble
            for (int i = 0; i < longSend.length; i += 7) {

                // Each chunk carries at most 7 bytes, and the header is 4 plus 16 times the chunk
                // length. For example, a 10-byte string is sent with header 0x74 for 7 bytes, then
                // 0x34 for the last 3.
                System.arraycopy(longSend, i, toSend, 0, Math.min(lengthleft, 7));
                try {
                    hidTalk.sendPhy((byte) 0, new byte[]{(byte) (

                        4 + Math.min(lengthleft, 7) * 16), toSend[0], toSend[1], toSend[2], toSend[3], toSend[4], toSend[5], toSend[6]}, 500);

                } catch (IOException ex1) {
                    // A failed write disconnects the device before the error is raised to the
                    // caller.
                    disconnect();
                    StringDeviceImpl.ioLog.getErr().println(ex1);
                    throw new ControlDeviceException("Error communicating with RA-USB.");

                }
                lengthleft -= Math.min(lengthleft, 7);
            }

           
          

            // A completed send marks the device available.
            setAvailable(true);
            
                    return true;
        } else {
            // Nothing is sent while the HID link is not connected.
            return false;
        }

       

    }

    private void processStringInput(byte[] buf, int byteCount) {
        for (int pos = 0; pos < (byteCount); pos++) {
            try {
                // Each byte is decoded on its own, so a line is built one character at a time.
                String s = new String(buf, pos, 1, "windows-1252");
                // A > is queued at once, without waiting for a line end, and never enters the line
                // buffer.
                if (s.equals(">")) {
                    reda.add(">");

                    StringDeviceImpl.ioLog.getErr().print(">\n");
                    
                } else if (s.equals("\r") || s.equals("\n")) {
                    // CR and LF both end a line; the second byte of a CRLF pair finds the buffer
                    // empty and is ignored, as are blank lines.
                    if (readBuffer.length() != 0) {
                        
                        
                        String line = readBuffer.toString();

                        readBuffer = new StringBuilder();
                        
                                                ioLog.getErr().println( line);

                        // Lines that handleReceiveData does not consume are queued in reda.
                        if (!handleReceiveData(line)) {
                            reda.add(line);

                        }
                        

                  

                    }
                } else {
                    readBuffer.append(s);
                }

            } catch (UnsupportedEncodingException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        

    }

    @Override
    protected void internalHouseUpdate(Integer house, Integer extendedHouse) throws IOException {
         // Only the house number is sent, as ho followed by the number; a rejected send becomes an
         // IOException.
         if (!sendString("ho " + house)) {
            throw new IOException("House not set");
        }

    }

    @Override
    protected boolean readLine(StringDeviceImpl controlDev) throws IOException {

        while (true) {
            // Keeps reading with 250 ms waits until one returns nothing, then returns false; lines
            // found along the way reach handleReceiveData or reda through processStringInput, not
            // through the return value.
            HidMessageReturn readMessage = hidTalk.readMessage(250);
            if (readMessage == null) {
                return false;
            }
            
            byte[] data = readMessage.getReportData();
            // Reports with no data, a zero length or report ID 8 are skipped.
            if (data == null || readMessage.getReportLength() == 0 || readMessage.getReportID() == 8) {
                continue;
            }
            // The report ID is passed as the number of bytes to decode from the report data.
            processStringInput(data,readMessage.getReportID());

        }
    }

    @Override
    protected int readCharCore() {
        // Characters arrive only through readLine, so single-character reads report none.
        return -1;
    }

    @Override
    protected boolean isReadReadyCore() {
        return true;
    }

    @Override
    protected boolean isReadValidCore() {
        return hidTalk != null;
    }

    @Override
    public boolean connectCore() {

        // Connection runs in order: the base class, then the HID link, then the 0x05 0x20 report.
        // Any failing step returns false, and only full success marks the device connected and
        // available.
        if (!super.connectCore()) {
            return false;
        }

        if (!hidTalk.connectCore()) {
            return false;
        } else {
            try {
                hidTalk.sendPhy((byte) 0, new byte[]{(byte) 0x05, 0x20}, 500);

            } catch (IOException ex1) {
                
                ioLog.getErr().println(ex1);
                return false;
            }

            setConnected(true);
            setAvailable(true);
            return true;

        }

    }

    @Override
    public boolean disconnectCore() {
        super.disconnectCore();
         try {
                // Sends the 0x05 0 report and waits 100 ms before the HID link closes; errors here
                // are ignored, so the disconnect always completes and returns true.
                hidTalk.sendPhy((byte) 0, new byte[]{(byte) 0x05, 0}, 500);
                Thread.sleep(100);

        } catch (Exception ex) {
        }
        setConnected(false);
        hidTalk.disconnectCore();
        return true;

    }

}
