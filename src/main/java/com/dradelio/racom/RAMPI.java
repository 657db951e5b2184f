/*
 * Drives a USB HID wand that reads NFC-V tags and sends and receives wireless Racom words,
 * exposing it through the NFC, command and upgrade control-device interfaces. The NFC and wireless
 * protocol helpers are anonymous subclasses built in the constructor, and their sendAndRecieve
 * overrides call txRx. The internal EEPROM, version and restart commands call txRx directly, each
 * tagging its request with an output HID report type. connectCore opens the HID link and the
 * output window, then starts two static timers: one polls for wireless words and publishes decoded
 * actions, the other polls the NFC inventory and publishes found and lost tags. disconnectCore
 * stops both timers, and the firmware upgrades write either the wand's own EEPROM or an NFC tag
 * through an EasyUpgrade adapter.
 */
package com.dradelio.racom;

import com.dradelio.action.RAction;
import com.dradelio.action.RacomToCan;
import com.dradelio.nfc.NFCV;
import com.dradelio.nfc.NFCVErrorCode;
import com.dradelio.nfc.NFCVInventory;
import com.dradelio.nfc.NfcException;
import com.dradelio.nfc.RacomNfc;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.CanFriendlyNamer;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceCommandsTxCount;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.RaOutWindowCallback;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.UserLevel;
import com.dradelio.raapi.UserPreferences;
import com.dradelio.raapi.models.NfcFoundDevice;
import com.dradelio.raapi.models.NfcInfo;
import com.dradelio.raapi.models.NfcLostDevice;
import com.dradelio.raapi.structures.RacomWirelessIn;
import com.dradelio.raapi.structures.UpgradeableControlDevice;
import com.dradelio.util.CanToRacom;
import com.dradelio.util.Raw;
import com.dradelio.util.Versions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RAMPI extends RawDevice implements ControlDeviceNfc,ControlDeviceCommandsTxCount,UpgradeableControlDevice {

    private static final Logger LOG = LoggerFactory.getLogger(RAMPI.class);
    /**
     * Report type bytes: the OUT values tag requests sent by txRx, and the IN values are what the
     * device puts in byte 0 of a reply, which readInternalEEProm, getCommsVersion and
     * putInternalEEProm check against HID_TYPE_EEPROM_IN.
     */
    private static final int HID_TYPE_NFC_OUT=1;
    public static final byte HID_TYPE_RACOM_OUT=2;
    public static final byte HID_TYPE_EEPROM_OUT=3;
    public static final byte HID_TYPE_NFC_IN=7;
    public static final byte HID_TYPE_RACOM_IN=8;
    public static final byte HID_TYPE_EEPROM_IN=9;
    
    private RAIOProvider raioProvider;
    /**
     * Static, so one output window is shared by every instance; it is created on the first connect
     * and only reopened on later ones.
     */
    private static RaInputOutput ioLog;
    /**
     * Both timers are static, so connecting any instance cancels and replaces the pollers started
     * by another one.
     */
    private static Timer timerRacom = null;
    private static Timer timerNfc = null;
    
    private final RacomNfc racomNfc;
    private final RacomWireless racomWireless;
    
    /**
     * Builds the two protocol helpers so they share this wand's HID link, output window and
     * progress monitor, each using its own pair of report types.
     */
    public RAMPI() {
        racomNfc = new RacomNfc() {

            public void logError(String error) {
               if(ioLog != null) {
                    ioLog.getOut().println(error);
                }
            }

            public byte getOutHidType() {
                return HID_TYPE_NFC_OUT;
            }

            public byte getInHidType() {
                return HID_TYPE_NFC_IN;
            }

            // Adds the step to the shared Racom.currentProgress counter and reports the running
            // total, so the NFC and wireless helpers and this class all advance one bar.
            public void progress(int amount) {
                Racom.currentProgress=Racom.currentProgress+amount;
                if(progress!=null) {
                    progress.progress(Racom.currentProgress);
                }
            }

            // The NFC helper's interface only allows NfcException, so an IOException from the link
            // is wrapped rather than passed up.
            public byte[] sendAndRecieve(byte reportType,byte[] txData, int timeout) throws NfcException {
                try {
                    return txRx(reportType,txData,timeout);
                } catch (IOException ex) {
                    throw new NfcException(ex);
                }
            }
        };
        racomWireless = new RacomWireless() {

            @Override
            public void logError(String error) {
                 if(ioLog != null) {
                    ioLog.getOut().println(error);
                }
            }

            @Override
            public byte getOutHidType() {
                return HID_TYPE_RACOM_OUT;
            }

            @Override
            public byte getInHidType() {
                return HID_TYPE_RACOM_IN;
            }

            @Override
            public void progress(int amount) {
                Racom.currentProgress=Racom.currentProgress+amount;
                if(progress!=null) {
                    progress.progress(Racom.currentProgress);
                }
            }

            @Override
            public byte[] sendAndRecieve(byte reportType,byte[] txData, int timeout) throws IOException {
                return txRx(reportType,txData,timeout);
            }
        };
    }
    
    /**
     * Performs one request and reply on the HID link and returns the reply with its report ID
     * prepended. A report ID of 9 with 4 data bytes, for example, gives the 5-byte array [9, d0,
     * d1, d2, d3]. It returns null when the link is down, when there is no reply and when the
     * reply has zero length. An IOException disconnects the wand before it is rethrown, and any
     * non-null reply marks the device available.
     */
    private byte[] txRx(byte reportType,byte[] txData, int timeout) throws IOException {
        //Short pause before each exchange with the device
        try {
            // An interrupt during this pause is ignored and the exchange still goes ahead.
            Thread.sleep(10);
        } catch (InterruptedException ex) {
        }
        
        if (!hidTalk.isConnected()) {
            return null;
        }
        HidMessageReturn sendAndRecievePhy=null;
        try{
            sendAndRecievePhy = hidTalk.sendAndRecievePhy(reportType,txData,timeout);
        } catch (IOException ex) {
            disconnect();
            ioLog.getErr().println("Error communicating with RAMPI.");
            ioLog.getErr().println(ex);
            throw ex;
        }
        if(sendAndRecievePhy==null) {
            return null;
        }
        setAvailable(true);
        int rxCount=sendAndRecievePhy.getReportLength();

        if (rxCount==0) {
            return null;
        }
        // One extra slot holds the report ID, because callers read ret[0] as the reply's report
        // type and the payload from ret[1].
        byte[] data = new byte[rxCount+1];
        data[0]=sendAndRecievePhy.getReportID();
        System.arraycopy(sendAndRecievePhy.getReportData(), 0,data, 1, rxCount);
        return data;
    }
     
    /**
     * Single-entry vendor and product ID lists; hidTalk returns them so the HID layer can find
     * this device.
     */
    public static List<Short> getVidStatic() {
        Short v=(short)0x04D8;
        return Collections.singletonList(v);    
      
    }
    
    public static List<Short> getPidStatic() {
        Short v=(short)0xF30D;
        return Collections.singletonList(v);        
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable();
    }

    /**
     * Sets up the output window before opening HID so that ioLog exists for later errors. Then, in
     * order, it replaces the polling timers, checks the house id and selects the NFC tag protocol.
     * It returns false only when the HID connect fails; a failed protocol select is printed, but
     * the connect still counts as successful.
     */
    @Override
    protected boolean connectCore() {
        if (raioProvider==null) {
            raioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
        }
        // On the first connect it creates the window with a callback that sends typed text to
        // handleUserInput, or it falls back to RaInputOutputImpl when no RAIOProvider is
        // registered. Later connects only reopen the existing window.
        if(ioLog==null) {
            if(raioProvider!=null) {
                ioLog=raioProvider.getIO("RAMPI",false);
                RaOutWindowCallback callback = new RaOutWindowCallback() {
                    public void userEnteredText(String answer) {
                        handleUserInput(answer);
                    }
                };
                raioProvider.runOutputWindow(ioLog,callback);
            } else {
                ioLog = new RaInputOutputImpl();
            }
        } else {
            if (raioProvider!=null) {
                raioProvider.openIfClosed("RAMPI",ioLog);
            }
        }
        if (!hidTalk.connectCore()) {
            return false;
        }
        // Old timers are cancelled first, so a repeated connect, including the one made from the
        // NFC poller's error path, never leaves two pollers of either kind running.
        if(timerNfc!=null) {
            timerNfc.cancel();
            timerNfc.purge();
            timerNfc = null;
        }
        if(timerRacom!=null) {
            timerRacom.cancel();
            timerRacom.purge();
            timerRacom = null;
        }
        
        timerNfc = new Timer();
        // Timer.schedule runs at a fixed delay: NFC polling starts after 600 ms and repeats every
        // 250 ms, and wireless polling starts after 200 ms and repeats every 25 ms. Each kind has
        // its own thread, so a slow NFC read does not hold up wireless polling.
        timerNfc.schedule(new RampiNfcReader(this), 600, 250);
        timerRacom = new Timer();
        timerRacom.schedule(new RampiRacomReader(this), 200, 25);
        
        checkHouseId();
        
        try {
            racomNfc.protocolSelectM24LR64();
        } catch (NfcException ex) {
            Exceptions.printStackTrace(ex);
        }
        
        return true;
    }
    
    /**
     * Adapts this wand to UserInputHandlerV2, giving it the shared log, version printing,
     * restart-then-disconnect, this device as the NFC and command target, and the status line; the
     * handler then parses the typed text.
     */
    private void handleUserInput(String enteredText) {
        final RAMPI self = this;
         
        UserInputHandlerV2 handler = new UserInputHandlerV2() {

            @Override
            public RaInputOutput getIoLog() {
                return ioLog;
            }

            @Override
            public void versionInput() throws IOException {
                PrintWriter versionOutput = ioLog.getOut();
                versionOutput.println("RAMPI Version: "+Versions.stringFormat(getCommsVersion()));
            }

            @Override
            public void restartAndDisconnect() throws IOException {
                restartRampi();
                disconnect();
            }
            
            @Override
            public ControlDeviceNfc getControlDeviceNfc() {
                return self;
            }

            @Override
            public ControlDeviceCommandsTxCount getControlDeviceCommands() {
                return self;
            }

            @Override
            public void setStatusLine(String line) {
                if(raioProvider!=null) {
                    raioProvider.setStatusLineText(line);
                }
            }

            
        };
        handler.handleUserInput(enteredText);
    }
    
    

    @Override
    protected boolean disconnectCore() {
        if (!hidTalk.disconnectCore()) {
            return false;
        }
        // Each timer is read once, because a poll task that fails its exchange disconnects too.
        Timer nfcTimer = timerNfc;
        if(nfcTimer!=null) {
            nfcTimer.cancel();
            nfcTimer.purge();
            timerNfc = null;
        }
        Timer racomTimer = timerRacom;
        if(racomTimer!=null) {
            racomTimer.cancel();
            racomTimer.purge();
            timerRacom = null;
        }
        
        return true;
    }
    

    @Override
    public boolean isCapable(ControlDeviceAbility thing) {
        return ControlDeviceAbility.SEND_NFC.equals(thing)
                || ControlDeviceAbility.SEND_COMMAND.equals(thing)
                || ControlDeviceAbility.RECEIVE_WIRELESS.equals(thing)
                || ControlDeviceAbility.PRIMARY.equals(thing);
    }
    
    @Override
    public NfcAdopter checkNFC(Device d) throws TransferFailException {
        return RacomNfc.checkNFC(d);
    }
    
    /**
     * True only when the device advertises NFC, implements NfcAdopter and already has a tag UID.
     */
    public boolean useNfc(Device d) {
        if (!d.isCapable(Ability.NFC)) {
            return false;
        }
        if(!(d instanceof NfcAdopter)) {
            return false;
        }
        NfcAdopter nd =(NfcAdopter)d;
        return nd.getNfcUid()!=null;
    }
    
    @Override
    public byte[] readNfcEeprom(int address, int length,AtomicBoolean cancelled) throws TransferFailException {
        if (!hidTalk.isConnected()) {
            throw new TransferFailException(null,"No physical NFC Wand");
        }
        try {
            return racomNfc.readNfcEEProm(address, length, cancelled);
        } catch (IOException ex) {
            throw new TransferFailException(null,"Read NFC EEProm Fail",ex);
        }
    }

    @Override
    public boolean putNfcEeprom(int address, byte[] data, int length,AtomicBoolean cancelled) throws TransferFailException {
        if (!hidTalk.isConnected()) {
            throw new TransferFailException(null,"No physical NFC Wand");
        }
        try {
            return racomNfc.putNfcEeprom(address, data, length,cancelled);
        } catch (IOException ex) {
            // The underlying message is passed on when there is one, and the generic text is used
            // only when the message is null.
            if(ex.getMessage()!=null) {
                throw new TransferFailException(null,ex.getMessage(),ex);
            }
            throw new TransferFailException(null,"Put NFC Eeprom Fail", ex);
        }
    }
    
    /**
     * Called by the NFC poller after it has stored the new UID as the last UID. When the detail
     * read fails, only an error is logged and no found event is published. Because the UID stays
     * stored, the same tag is not read again until it has been lost.
     */
    private void foundUid(NFCVInventory inventory) {
        //Tag found, read its details
        AtomicBoolean cancelled=new AtomicBoolean(false);
        try {
            NfcInfo nfcInfoWithInventory = racomNfc.getNfcInfoWithInventory(inventory,cancelled);
            NfcFoundDevice foundDevice = new NfcFoundDevice();
            foundDevice.setNfcInfo(nfcInfoWithInventory);
            RacomImpl.publishToInstanceContext(foundDevice);
        } catch (NfcException ex) {
            LOG.error("Found NFC inventory but failed read");
        }
    }
    
    /**
     * Publishes the UID that the NFC poller has just cleared, so listeners can drop that tag.
     */
    private void lostUid(String oldUid) {
        RacomImpl.publishToInstanceContext(new NfcLostDevice(oldUid));
    }

    @Override
    public String getCurrentUid() {
        return racomNfc.getLastUid();
    }
    
    @Override
    protected void internalHouseUpdate(Integer house, Integer extendedHouse) throws IOException {
        racomWireless.setId(house, extendedHouse);
    }

    @Override
    public boolean sendCommand(int room, int channel,int instruction, byte[] data,int txCount) throws IOException {
        checkHouseId();
        int[] canToRacom = CanToRacom.process(instruction, data);
        if(canToRacom[0]!=-1) instruction=canToRacom[0]&0xFF;
        byte bData = (byte)(canToRacom[1]&0xFF);
        byte bSubData = (byte)(canToRacom[2]&0xFF);
        if(instruction==9) {
            //RAW, bypass and send
            instruction=data[0]&0xFF;
            bData=data[1];
            if(data.length>2) {
                bSubData=data[2];
            } else {
                bSubData=0;
            }
        }
        return sendCommandRawWireless(room, channel, instruction, bData, bSubData,txCount);

    }
    
    /**
     * Clamps txCount to 5 whenever it is outside 1 to 5, so both 0 and 7 become 5. Room, channel
     * and instruction must each be between 0 and 255; a value outside that range is logged and
     * then thrown as an IllegalArgumentException. An IOException from the send is logged and gives
     * false.
     */
    public boolean sendCommandRawWireless(int room, int channel, int instruction, byte bData, byte bSubData, int txCount) {
        if((txCount<1)||(txCount>5)) {
            txCount=5;
        }
        if(room<0 || room>255) {
            ioLog.getErr().println("Room number out of range " + room);
            throw new IllegalArgumentException("Room number out of range");
        }
        if (channel<0 || channel>255) {
            ioLog.getErr().println("Channel number out of range " + channel);
            throw new IllegalArgumentException("Channel number out of range");
        }
        if (instruction<0 || instruction>255) {
            ioLog.getErr().println("Instruction number out of range " + instruction);
            throw new IllegalArgumentException("Instruction number out of range");
        }
        try {      
            racomWireless.sendCommand(room, channel, instruction, bData, bSubData, txCount);
            // The data bytes are masked to print unsigned, so 0xFF appears as 255 and not -1.
            String out =String.format("Send Room:%d Channel:%d Instruction:%d Data:%d SubData:%d", room, channel, instruction,bData & 0xFF,bSubData & 0xFF);
            ioLog.getOut().println(out);
            if(raioProvider!=null){
                raioProvider.setStatusLineText(out);
            }
            return true;
        } catch (IOException ex) {
            ioLog.getErr().println(ex);
        }
        return false;
    }
      
    /**
     * Unlike sendCommandRawWireless, this applies no range checks and no txCount clamp, and
     * returns whatever the wireless helper reports. The log line is written whether or not the
     * send succeeded.
     */
    public boolean sendSubCommand(int room, int channel, int subcommand, int data1, int data2, int txCount) throws IOException {
        boolean sent = racomWireless.sendCommand(room, channel, subcommand, data1&0xFF, data2&0xFF, txCount);
        String out =String.format("Send Room:%d Channel:%d Subcommand:%d Data:%d SubData:%d", room, channel, subcommand,data1 & 0xFF,data2 & 0xFF);
        ioLog.getOut().println(out);
        if(raioProvider!=null){
            raioProvider.setStatusLineText(out);
        }
        return sent;
    }
    
    @Override
    public boolean sendSubCommand(int room, int channel, int subcommand, int data1, int data2) throws IOException {
        return sendSubCommand(room, channel, subcommand, data1, data2, 5);
    }

    @Override
    public boolean uploadWirelessEEProm(int room, int channel, int address, byte[] rData,AtomicBoolean cancelled) throws IOException {
        if(rData==null) {
            throw new IOException("No Data To Upload #M1");
        }
        if(room>255) {
            throw new IOException("Room must be less than 256");
        }        
        if(room<0) {
            throw new IOException("Room must be at least 0");
        }
        if(channel>15) {
            throw new IOException("Channel must be less than 16");
        }
        if(channel<0) {
            throw new IOException("Channel must be at least 0");
        }


        int start = 0;
        int length = rData.length;

        boolean first = true;
        // More than one byte is sent in two full passes with one transmission each; a single byte
        // is sent in one pass with three transmissions.
        for(int repeat = 0; repeat<(length>1?2:1);repeat++) {
            //Send twice when there is more than one byte
            for (int j = 0; j < length; j++) {
                int add=address+j;
                if(add>255) {
                    throw new IOException("Address must be below 256");
                }
                if(add<0) {
                    throw new IOException("Address must be at least 0");
                }
                byte data = rData[start + j];
               // Cancellation is checked before every byte, so a cancel stops the upload before
               // the next transmission.
               if(cancelled!=null&&cancelled.get()) {
                    throw new IOException("Wireless upload failed #M3");
               }
               if(!racomWireless.sendCommand(room,channel,11,data,add&0xFF,length>1?1:3)) {
                    throw new IOException("Wireless Upload Failed #M4");
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                // Progress advances on even offsets in the first pass and on odd offsets in the
                // second, so the total equals the byte count. With 4 bytes, for example, it
                // advances at j=0 and j=2, then at j=1 and j=3.
                if((first^((j&1)==1))) {
                    if (progress!=null) {
                        Racom.currentProgress++;
                        try {
                            progress.progress(Racom.currentProgress);
                        } catch(IllegalArgumentException e) {
                            System.err.println(e);
                        }
                    }
                } 
            }
            first = false;
        }
        
        
        // %S upper-cases the hex dump of the written bytes.
        String out =String.format("Send Room:%d Channel:%d Write Address:%d Data: %S", room, channel, address,Raw.ByteArrayTohexString(rData, length, start ));
        ioLog.getOut().println(out);
         if(raioProvider!=null){
            raioProvider.setStatusLineText(out);
        }
        
        return true;
    }

    /**
     * Formats and publishes one received wireless word; user level defaults to EXPERT when no
     * preferences or level are set. The word is converted to an RAction and published before the
     * text is built. A word that does not convert shows only its raw status. Expert users see the
     * friendly text with the status in brackets. Other users see a flag group only when it
     * applies, for example "[WB]" for a wired, relayed word.
     */
    public void handleRecieveData(RacomWirelessIn wirelessIn) {
        UserLevel userLevel;
        UserPreferences up = Lookup.getDefault().lookup(UserPreferences.class);
        if(up==null||up.getUserLevel()==null) {
            userLevel = UserLevel.EXPERT;
        } else {
            userLevel = up.getUserLevel();
        }
        // Nothing is printed or published unless the poll returned a new word, so a repeated or
        // empty poll every 25 ms stays silent.
        boolean newWord = wirelessIn != null && wirelessIn.isNewWord();
        if(!newWord) return;
        
        System.out.println("cmd "+wirelessIn.getCmd()+" data "+wirelessIn.getDataByte()+" subdata "+wirelessIn.getSubDataByte());
        RAction parsePacket = RacomToCan.convert(wirelessIn.getRoom(),wirelessIn.getChannel(),wirelessIn.getCmd(), wirelessIn.getDataByte(), wirelessIn.getSubDataByte(), true);
        RacomImpl.publishToInstanceContext(parsePacket);
        StringBuilder sb = new StringBuilder();
        if(parsePacket==null) {
            sb.append(wirelessIn.getStatus());
        } else {
            CanFriendlyNamer.getFriendlyString(parsePacket,Collections.EMPTY_LIST,sb);
            if(userLevel==UserLevel.EXPERT) {
                sb.append(' ');
                sb.append('[');
                sb.append(wirelessIn.getStatus());
                sb.append(']');
            } else {
                //Mark wired, plate or relayed words
                    if(wirelessIn.isWired()  || !wirelessIn.isNotAPlate() || wirelessIn.isRelayBit()) {
                        sb.append(' ');
                        sb.append('[');
                        if(wirelessIn.isWired()) sb.append('W');
                        if(!wirelessIn.isNotAPlate()) sb.append('P');
                        if(wirelessIn.isRelayBit()) sb.append('B');
                        sb.append(']');
                    }
            }
        }
        // An empty text prints "Invalid status " without a newline and leaves the status line
        // unchanged.
        if(sb.length()==0) {
            ioLog.getOut().print("Invalid status ");
        } else {
            if(newWord) {
                ioLog.getOut().println("Recv: "+sb);
            }

            if(raioProvider  != null){
                raioProvider.setStatusLineText(sb.toString());
            }
        }
    }

    /**
     * Wireless poll task. When the link is down, or after any error, it sleeps 200 ms inside the
     * run, and because Timer runs at a fixed delay this stretches the gap before the next poll.
     */
    private class RampiRacomReader extends TimerTask {
        private final RAMPI wand;

        private RampiRacomReader(RAMPI rampi) {
            wand = rampi;
        }

        private void runWirelessRead() throws IOException {
            // Reads one message through the wireless helper and hands it to handleRecieveData,
            // which ignores a null or repeated word.
            RacomWireless wireless = wand.racomWireless;
            RacomWirelessIn wirelessIn = wireless.pollForMessage();
            handleRecieveData(wirelessIn);
        }
        
        @Override
        public void run() {
            if(!wand.hidTalk.isConnected()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Exceptions.printStackTrace(ex);
                }
                return;
            }
            
            try {
                runWirelessRead();
            } catch(Exception e) {
                ioLog.getErr().println("Reading Error - "+e.getMessage());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
    }
    
    /**
     * NFC poll task; it behaves like the wireless task but backs off 250 ms.
     */
    private class RampiNfcReader extends TimerTask {
        private final RAMPI wand;

        private RampiNfcReader(RAMPI rampi) {
            wand = rampi;
        }

        /**
         * Tracks the tag in front of the wand using the helper's last UID. A null inventory while
         * a tag is recorded clears the UID and publishes a lost event. An OK inventory with DSFID
         * 0xFF and 15 bytes of data, carrying a UID different from the recorded one, is stored and
         * published as found. Some error statuses are only reported, and others restart the wand.
         */
        private void runNFCRead () {
                try {
                    NFCV nfcv = wand.racomNfc.getNfc();
                    NFCVInventory inventory = nfcv.getInventory();
                    String lastUid = wand.racomNfc.getLastUid();
                    if(inventory==null) {
                        if(lastUid!=null) {
                            wand.racomNfc.setLastUid(null);
                            lostUid(lastUid);
                            if(wand.racomNfc!=null) {
                                System.out.println("NFC: Lost");
                                ioLog.getOut().println("NFC: Lost");
                                
                            }
                        }
                    } else {
                        NFCVErrorCode status = inventory.getStatus();
                        if(status.equals(NFCVErrorCode.ANSWER_OK)) {
                            if((inventory.getDsfid()==0xFF)) {
                                //Check data is correct size
                                if((inventory.getData().length==15)) {
                                    // A tag that stays in place gives the same UID on every poll,
                                    // so it produces only one found event.
                                    if(!inventory.getUid().equals(getCurrentUid())) {
                                        wand.racomNfc.setLastUid(inventory.getUid());
                                        System.out.println("NFC: Found Device: " + inventory.getUid());
                                        ioLog.getOut().println("NFC: Found Device: " + inventory.getUid());
                                        foundUid(inventory);
                                    }
                                }
                            }
                        } else if (status.equals(NFCVErrorCode.ERROR_NOTAGORWAIT)
                                ||status.equals(NFCVErrorCode.ERROR_FRAMESTART)
                                ) {
                            // These statuses are printed only while a tag is recorded, so an empty
                            // field does not flood the log.
                            String uid = getCurrentUid();
                            if(uid!=null){
                                ioLog.getErr().println(status.getDescription());
                            }
                        } else if (status.equals(NFCVErrorCode.ERROR_PROTOCOL)
                                ||status.equals(NFCVErrorCode.ERROR_NOTAGTIMEOUT)

                                ) {
                            //Restart and reconnect the wand
                            if(wand.racomNfc!=null) {
                                System.out.println("NFC: Lost with error");
                            }
                            // The restart disconnects, which cancels both timers including the one
                            // running this task; connect then starts fresh pollers. A restart
                            // failure is ignored and the reconnect is still tried.
                            ioLog.getErr().println("Error "+status.toString());
                            try {
                                System.out.println("RESTART RAMPI");
                                restartRampi();
                            } catch(IOException e) {
                            }
                            // An interrupt here is caught by the general catch below and logged.
                            Thread.sleep(500);
                            connect();
                        } else {
                            System.out.println("Status: "+status.toString());
                        }
                    }
                } catch (NfcException e) {
                    ioLog.getErr().println("NFC: "+ e.getMessage());
                } catch(Exception e) {
                    ioLog.getErr().println(e);
                }
        }
                
        @Override
        public void run() {
            if(!wand.hidTalk.isConnected()) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    Exceptions.printStackTrace(ex);
                }
                return;
            }
            
            try {
                runNFCRead();
            } catch(Exception e) {
                ioLog.getErr().println("Reading Error - "+e.getMessage());
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }

        }
    }
    
    /**
     * Returns a new array in reverse order, so {1, 2, 3} gives {3, 2, 1}; null gives null.
     */
    public static byte[] reverse(byte[] array) {
        if (array == null) {
            return null;
        }
        int len=array.length;
        byte[] reversed=new byte[len];
        for(int i=0;i<len;i++) {
            reversed[i]=array[len-1-i];
        }
        return reversed;
    }
    
    /**
     * HID link adapter: it matches the static ID lists, forwards availability and disconnect to
     * this device, and accepts every input report. It clears the cached house values on each
     * connect, and its buffer size is 63.
     */
    private final HidControlDevice hidTalk= new HidControlDevice() {
  
        @Override
        public List<Short> getVid() {
            return getVidStatic();
        }

        @Override
        public List<Short> getPid() {
            return getPidStatic();
        }

        @Override
        public void setAvailableHid(boolean available) {
            setAvailable(available);
        }

        @Override
        public void disconnectHid() {
            disconnect();
        }

        @Override
        public void didConnect() {
            currentHouse=null;
            currentExtendedHouse=null;
        }

        @Override
        public boolean rejectInputReport(byte id, byte[] data, int len) {
            return false;
        }

        @Override
        public int hidBufferSize() {
            return 63;
        }
    };

    /**
     * Sends a fixed three-byte sequence on the Racom report type. Any reply means the device kept
     * running and raises an IOException, while no reply disconnects. An IOException during the
     * send returns quietly, because txRx has already disconnected.
     */
    public void restartRampi() throws IOException {
        //Restart command sequence
        byte[] txData=new byte[3];
        txData[0]=(byte)0xFE;
        txData[1]=(byte)0x55;
        txData[2]=(byte)0xAA;
        byte[] ret;
        try {
            ret=txRx(HID_TYPE_RACOM_OUT,txData,100);
        } catch(IOException e) {
            return;
        }
        if(ret!=null) {
            throw new IOException("Device did not restart");
        }
        disconnect();
    }

    /**
     * Writes the stream in chunks of up to 32 bytes, each as [0x02, address low, address high,
     * length, data...], and expects an EEPROM_IN reply to each one. For example, 40 bytes at
     * 0x0100 go as 32 bytes at 0x0100, then 8 bytes at 0x0120. Progress advances by bytes written,
     * and NfcExceptions leave as IOException.
     */
    public void putInternalEEProm(int address,ByteArrayInputStream in) throws IOException {
        byte[] txData;
        byte[] data = new byte[32];
        int length;
        try {
            while((length=in.read(data)) >0) {
                txData=new byte[length+4];
                //Command
                txData[0]=(byte)0x02;
                //Address
                txData[1]=(byte)(address&0xFF);  
                txData[2]=(byte)((address>>8)&0xFF);
                //Length
                address=address+length;
                txData[3]=(byte)(length&0xFF); 
                //Put Data
                System.arraycopy(data, 0, txData, 4, length);
                
                byte[] ret= txRx(HID_TYPE_EEPROM_OUT, txData,500);
                if(ret==null)  throw new NfcException("No Write Response"); 
                if(ret[0]!=HID_TYPE_EEPROM_IN) throw new NfcException("WRITE FAILED"); 
                if (progress!=null) {
                    Racom.currentProgress=Racom.currentProgress+length;
                    progress.progress(Racom.currentProgress);
                }
            }
        } catch(NfcException ex) {
            throw new IOException(ex);
        }
    }
    
    /**
     * Reads at most 32 bytes. The reply must carry EEPROM_IN and echo the command, both address
     * bytes and the length in ret[1..4], with the data from ret[5]. Reading 4 bytes at 0x0010, for
     * example, expects [9, 3, 0x10, 0x00, 4, d0..d3]. copyOfRange pads with zeros if the reply is
     * shorter.
     */
    public byte[] readInternalEEProm(int address,int length) throws IOException {
        byte[] txData;
        byte[] ret;
        if(length>32) {
            throw new IOException("Maximum length 32");
        }
        txData=new byte[4];
        //Command
        txData[0]=(byte)0x03;
        //Address
        txData[1]=(byte)(address&0xFF);  
        txData[2]=(byte)((address>>8)&0xFF);
        //Length
        txData[3]=(byte)(length&0xFF); 

        ret= txRx(HID_TYPE_EEPROM_OUT, txData,500);
        if(ret==null)  throw new IOException("No Read Response"); 
        if(ret[0]!=HID_TYPE_EEPROM_IN ||
           ret[1]!=txData[0] || 
           ret[2]!=txData[1] || 
           ret[3]!=txData[2] || 
           ret[4]!=txData[3]) throw new IOException("READ FAILED");         
        //Got a response!
        return Arrays.copyOfRange(ret, 5, 5+length);
    }
    
    @Override
    public byte[] getCommsVersion() throws IOException {
        byte[] txData;
        byte[] ret;
        txData=new byte[1];
        //Command
        txData[0]=(byte)0x05;

        ret= txRx(HID_TYPE_EEPROM_OUT, txData,500);
        if(ret==null)  throw new IOException("No return"); 
        if(ret[0]!=HID_TYPE_EEPROM_IN) throw new IOException("Wrong return"); 
        if(ret[1]!=(byte)0x05) throw new IOException("Wrong return #2");
        byte[] ver = new byte[3];
        System.arraycopy(ret, 4, ver, 0, 3);
        return ver;
    }
    
    /**
     * Upgrades the wand's own firmware, refusing anything below 1.0.5 according to
     * Versions.isHighEnough. The adapter writes and reads the internal EEPROM and, after
     * verifying, prints the new version. The upgrade runs with verification on.
     */
    public void upgradeSelf(File f,AtomicBoolean cancelled) throws IOException {
        byte[] version;
        try {
            version = getCommsVersion();
        } catch(IOException ex) {
            throw new IOException("Failed to get version",ex);
        }
        
        boolean highEnough = Versions.isHighEnough(version, new byte[]{1,0,5});
        if (!highEnough) {
            throw new IOException("This version of RAMPI can not be upgraded. (1.0.5 Required)");
        }
        final RAMPI self =this;
        EasyUpgrade upgrader = new EasyUpgrade() {

            @Override
            public void putEeprom(int address, byte[] data, int length,boolean increaseProgress,AtomicBoolean cancelled) throws TransferFailException {
                try {
                    self.putInternalEEProm(address,new ByteArrayInputStream(data,0,length));
                } catch (IOException ex) {
                    throw new TransferFailException(null,null, ex);
                }
            }

            @Override
            public void progressMessage(String value) {
                if(progress==null) {
                    System.out.println(value);
                } else {
                    progress.progress(value);
                }
            }

            @Override
            public void delay(long time) {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException ex) {
                    System.err.println("Delay failed");
                }
            }
            
            
            @Override
            public byte[] readEEProm(int address, int length,AtomicBoolean cancelled) throws TransferFailException {
                try {
                    return self.readInternalEEProm(address,length);
                } catch (IOException ex) {
                    throw new TransferFailException(null,null, ex);
                }
            }

            @Override
            public void restartDevice() {
            }
            
            // Restarts the wand, waits for it to drop off and come back, and reconnects before
            // handing over to the standard verification; a failed reconnect gives false.
            @Override
            public boolean verifyUpgrade(AtomicBoolean cancelled) throws IOException, TransferFailException {
                progressMessage("Resetting Device");
                restartRampi();
                // Both loops spin without sleeping until the online state changes or cancelled is
                // set, so cancelled must not be null here.
                while(!cancelled.get() && self.hidTalk.isDeviceOnline()) {
                    //busy wait
                }
                progressMessage("Waiting for firmware to process");
                while(!cancelled.get() && !self.hidTalk.isDeviceOnline()) {
                    //busy wait
                }
                progressMessage("Connecting...");
                if( !connect() ) {
                    progressMessage("Connect Failed");
                    return false;
                }
                return super.verifyUpgrade(cancelled);
            }


            @Override
            public void complete(boolean success) {
                // Reads the version from the upgraded firmware and shows it as three dotted
                // numbers, pausing 1.5 s so it stays visible; any failure only posts a progress
                // message.
                try {
                    byte[] version = self.getCommsVersion();
                    String text = "New Version: "+version[0]+"."+version[1]+"."+version[2];
                    if(progress==null) {
                        System.out.println(text);
                    } else {
                        progress.setDisplayName(text);
                    }
                    Thread.sleep(1500);
                } catch (InterruptedException|IOException  e) {
                    progressMessage("Error reading version");
                }
            }
            
        };
        upgrade(f,false,cancelled,upgrader);
    }
    
    /**
     * Writes firmware to the NFC tag through the NFC helper using the same EasyUpgrade flow, with
     * restart and completion left empty. An IOException is printed and rethrown as
     * TransferFailException.
     */
    public void upgradeNfcDevice(File f, boolean skipVerify, AtomicBoolean cancelled) throws TransferFailException {
        EasyUpgrade upgrader = new EasyUpgrade() {

            @Override
            public void putEeprom(int address, byte[] data, int length,boolean increaseProgress,AtomicBoolean cancelled) throws TransferFailException {
                try {
                    racomNfc.putNfcEeprom(address, data, data.length,cancelled);
                } catch (IOException ex) {
                    throw new TransferFailException(null,"Put NFC EEprom Fail",ex);
                }
            }

            @Override
            public void progressMessage(String value) {
                if(progress==null) {
                
                    System.out.println(value);
                } else {
                    progress.progress(value);
                }
            }

            @Override
            public void delay(long time) {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException ex) {
                    System.err.println("Delay failed");
                }   
            }

            @Override
            public byte[] readEEProm(int address, int length,AtomicBoolean cancelled) throws TransferFailException {
                try {
                    return racomNfc.readNfcEEProm(address,length, cancelled);
                } catch (IOException ex) {
                    throw new TransferFailException(null,"Read NFC EEprom Fail",ex);
                }
            }

            @Override
            public void restartDevice() {
            }

            @Override
            public void complete(boolean success) {
            }

        };
        try {
            upgrade(f, skipVerify, cancelled, upgrader);
        } catch(IOException ex) {
            ex.printStackTrace();
            throw new TransferFailException(null,"Upgrade Fail",ex);
        }
    }
    
    /**
     * The file must start with "##". mark and reset rewind the reader so that easyUpgrade reads
     * from the first character, and try-with-resources closes the file in every case.
     */
    private void upgrade(File f,boolean skipVerify,AtomicBoolean cancelled,EasyUpgrade upgrader) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            br.mark(2);
            if((br.read()!='#')||(br.read()!='#')) {
                throw new IOException("Invalid Firmware File");
            }
            br.reset();
            upgrader.easyUpgrade(br,skipVerify,false,cancelled,getProgressMonitor());
        } catch (IOException e) {
            throw e;
        }
    }
    
    /**
     * Exactly one device name and one section, which the upgrade interface offers as choices.
     */
    public String[] getUpgradeDeviceNames() {
        return (new String[]{"RAMPI"});
    }
    
    public String[] getUpgradeSections() {
        return new String[]{"FIRMWARE"};
    }
    
    @Override
    public String getDeviceType() {
        return "RAMPI";
    }

    
}
