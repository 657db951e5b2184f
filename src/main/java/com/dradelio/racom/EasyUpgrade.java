/*
 * Drives a firmware upgrade from a line-based text file read through easyUpgrade. "##KEY=VALUE"
 * records fill header fields, "S=<address>" lines followed by a hex data line are written to
 * device memory through putEeprom, and "=DLY=" lines clear the status, restart the device and poll
 * verifyUpgrade until it passes. Subclasses supply the transport (putEeprom, readEEProm,
 * restartDevice, delay) and user feedback (progressMessage, complete). Shared state links the
 * steps: type and subType from the TYPE record feed verifyDeviceType, channelFlag from the
 * address-16 section switches every method into per-circuit mode, and runningCircuits and
 * lastStatus carry per-circuit results. The TYPE record must come before the first non-"##" line
 * unless verification is skipped, or verifyDeviceType throws "Invalid File".
 */
package com.dradelio.racom;

import com.dradelio.raapi.ApplicationVersion;
import com.dradelio.raapi.CAN;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.RakBoxType;
import com.dradelio.raapi.ReturnCode;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.structures.NfcDeviceInfo;
import com.dradelio.util.Raw;
import com.dradelio.util.Versions;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use automatic boot loader methods to download to device
 */
public abstract class EasyUpgrade {
    private static final Logger LOG = LoggerFactory.getLogger(EasyUpgrade.class);
    
    /**
     * -1 means the TYPE record has not been read yet; verifyDeviceType rejects the file while
     * either value is still -1.
     */
    protected int type = -1;
    protected int subType = -1;
    private String name;
    private String typeName;
    private String ver;
    private String rasoftReq;
    private long time;
    private int firstAdd;
    private int length;
    /**
     * One flag per circuit, all set true at the start of easyUpgrade; verifyUpgrade clears a flag
     * once that circuit reports anything but FLASHOK or RC_TIMEOUT, and a cleared flag is never
     * set again within the run.
     */
    private boolean [] runningCircuits;
    private ReturnCode[] lastStatus;
    private ReturnCode lastSingleStatus;
    /**
     * Taken from the address-16 header section and not reset between runs; isCircuit returns it,
     * so it decides between the eight-circuit and single-device paths everywhere.
     */
    private boolean channelFlag;
    
    public abstract void putEeprom(int add, byte[] data, int upLength, boolean increaseProgress, AtomicBoolean cancelled) throws TransferFailException;
    
    public abstract byte[] readEEProm(int add, int length, AtomicBoolean cancelled) throws TransferFailException;
    
    public abstract void progressMessage(String message);
    
    public abstract void restartDevice() throws IOException;
    
    /**
     * call after equipment bootloader is finished with
     * @param success did upgrade fully complete
     */
    public abstract void complete(boolean success);

    public abstract void delay(long time);
    
    public ReturnCode[] getStatuses() {
        // In circuit mode the array holds null for circuits dropped earlier, because verifyUpgrade
        // clears every entry and refills only those still running.
        if(isCircuit(type, subType)) {
            return lastStatus;
        } else {
            return new ReturnCode[]{lastSingleStatus};
        }
    }
    
    /**
     * Generate byte representing status of circuits after easy circuit upgrade
     */
    public byte getCompleteChannelFlags(ReturnCode[] codes) {
        // Bit i is set when codes[i] is FLASHOK or RC_TIMEOUT; for example FLASHOK at index 0 and
        // 2 with failures elsewhere sets bits 0 and 2 only. The array needs at least eight
        // entries.
        byte val = 0;
        for(int i=0;i<8;i++) {
            boolean valid = codes[i] == ReturnCode.FLASHOK || codes[i] == ReturnCode.RC_TIMEOUT;
            val = Raw.setBit(val, i, valid);
        }
        return val;
    }
    
    /**
     * Upload easy upgrade firmware file to adopter device.
     */
    public void easyUpgrade(BufferedReader reader, boolean skipVerify, boolean wired, AtomicBoolean cancelled, RProgressHandle progress) throws IOException {
        String strLine; int address; String dataString; byte [] data;
        boolean success = false;
        boolean firstNonHash = false;
        Racom.currentProgress = 0;
        
        // Per-run circuit state is rebuilt here, so a second call starts with all eight circuits
        // running again.
        runningCircuits = new boolean[8];
        lastStatus = new ReturnCode[8];
        
        for (int i=0;i<8;i++)
            runningCircuits[i] = true;
        
        restart:
        while ((strLine = reader.readLine()) != null  && !cancelled.get()) {
            // Once verification has dropped every circuit, the upgrade stops with complete(false)
            // before reading further lines.
            boolean anyRunning = false;
            for(int i=0;i<8;i++) {
                if(runningCircuits[i]) {
                    anyRunning = true;
                    break;
                }
            }
            if(!anyRunning) {
                complete(false);
                return;
            }
            
            boolean isHashRecord = strLine.startsWith("##");
            
            // Device verification happens once, at the first non-header line, so all header
            // records needed by verifyDeviceType must precede it.
            if(!isHashRecord && !firstNonHash) {//first header might be bad
                firstNonHash = true;
                if(!skipVerify) {
                    verifyDeviceType(cancelled);//type has been read
                }
            }

            if (isHashRecord) {
                // The limit of 2 keeps any further '=' inside the value; a record with no '='
                // leaves pos with one element and pos[1] throws ArrayIndexOutOfBoundsException.
                String[] pos = strLine.substring(2).split("=",2);
                String key = pos[0];
                String val = pos[1];
                if (key.equals("NAME")) {
                    name = val;
                } else if (key.equals("TYPE")) {
                    // The value has the form "type:subType", e.g. "12:3" gives type 12 and subType
                    // 3; a missing part or non-numeric text throws.
                    String[] sType = val.split(":",2);
                    type = Integer.valueOf(sType[0]);
                    subType = Integer.valueOf(sType[1]);

                    // At this point channelFlag still holds its value from before the address-16
                    // section, so on a fresh instance this branch is skipped. The eight zero bytes
                    // at address 8 match what clearExistingStatus writes in circuit mode.
                    if(isCircuit(type, subType)) {
                        if(progress != null) {
                            progress.progress("Uploading to multiple circuits");
                        }
                        delay(1000);
                        try {
                            //preemptive cancel
                            putEeprom(8, new byte[8], 8, false, cancelled);
                        } catch (TransferFailException ex) {
                            progressMessage(ex.getMessage());
                            throw new IOException(ex);
                        }
                    }
                    
                } else if (key.equals("TYPENAME")) {
                    typeName = val;
                } else if (key.equals("VER")) {
                    ver = val;
                } else if (key.equals("TIME")) {
                    time = Long.valueOf(val);
                } else if (key.equals("FIRSTADD")) {
                    firstAdd = Integer.valueOf(val);
                } else if (key.equals("LENGTH")) {
                    length = Integer.valueOf(val);
                    if(progress != null) {
                        progress.switchToDeterminate(length);
                    }
                } else if (key.equals("RASOFTREQ")) {
                    rasoftReq= val;
                    // When no ApplicationVersion is registered in the lookup, the required-version
                    // check is skipped entirely.
                    ApplicationVersion av = Lookup.getDefault().lookup(ApplicationVersion.class);
                    byte [] requestVersion = Versions.byteFormat(rasoftReq);
                    
                    if(av != null) {
                        byte [] moduleVersion = av.getModuleVersion("com.dradelio.racom");
                        
                        if(!Versions.isHighEnough(moduleVersion, requestVersion)) {
                            throw new IOException("Rasoft Pro version is not high enough to perform upgrade");
                        }
                    }
                    
                }
            } else if (strLine.startsWith("S=")) {//section start
                // The address after "S=" is decimal and the following file line is taken as the
                // section's hex data.
                String[] pos = strLine.split("=");
                address = Integer.valueOf(pos[1]);
                dataString = reader.readLine();//data
                data = Raw.hexStringToByteArray(dataString);
                
                if(address == 16) {
                    if(progress != null)
                        progress.progress("Uploading data header");
                } else {
                    if(progress != null)
                        progress.progress("Uploading data");
                }
                
                // Address 16 is the data header; the bit read from its first byte sets
                // channelFlag, which changes how verification, status clearing and bootloader exit
                // behave from here on.
                if(address == 16) {
                    channelFlag = Raw.getBit(data, 0, 5);
                }
                
                // These writes repeat until one succeeds. Only a cancel ends the loop, and the
                // method then returns without calling complete.
                while(!cancelled.get()) {
                    try {
                        putEeprom(address, data, data.length, true, cancelled);
                        // After a successful write, control resumes at the next file line of the
                        // outer loop.
                        continue restart;
                    } catch (TransferFailException ex) {
                        //try to get through
                        LOG.info("putEeprom fail, reattempting", ex);
                    }
                }
                return;
            } else if (strLine.startsWith("=DLY=")) {
                progressMessage("Firmware Processing, Please wait.");
                // Until three seconds have passed, failed verifications retry without the longer
                // waits and user prompts below.
                long target = System.currentTimeMillis() + 3000;
                
                // Status is cleared before the restart so that verifyUpgrade reads a result
                // produced by this upgrade.
                clearExistingStatus(cancelled);
                restartDevice();
                //device hopefully restarting in bootloader AKA address 2
                
                //wait 10 secs for device to finish its processing
                delay(10000);
                
                // Ends only on successful verification or cancel; an IOException from
                // verifyUpgrade, such as a single device reporting a failure code, leaves
                // easyUpgrade without calling complete.
                while(true) {
                    if(cancelled.get()) {
                        return;
                    }
                    try {
                        progressMessage("Verify upgrade");
                        if(verifyUpgrade(cancelled) && !cancelled.get()) {
                            success = true;
                            progressMessage("Successfully uploaded");
                            delay(2500);
                            
                            break;//done
                        }
                        success = false;
                    } catch (TransferFailException ex) {
                        progressMessage(ex.getMessage());
                        delay(2000);
                        if(cancelled.get()) {
                            break;
                        }
                    }
                    
                    //how long between attempts
                    if(target < System.currentTimeMillis()) {
                        // Each failed attempt after the three-second mark adds a pause and, for
                        // wireless devices, a prompt chosen by the TYPENAME prefix.
                        if(wired) {//wait a long period for CANbus to change IDs etc
                            delay(4000);
                            progressMessage("Please wait: Processing.");
                        } else {
                            if(typeName.startsWith("RAK_") || typeName.startsWith("DIN_")) {
                                //because we need to give them enough time to
                                //read their instructions and press the button
                                delay(4000);
                                progressMessage("User Action Required: Repower device and present.");
                            } else if(typeName.equals("RNC_XXX")) {
                                progressMessage("User Action Required: Press button on keypad.");
                                delay(1000);
                            } else {
                                progressMessage("User Action Required: Repower device and present.");
                                delay(3000);
                            }
                        }
                    }
                }
                // After a passing verification the outer loop continues with the remaining file
                // lines.
                progressMessage("Uploading data");
            }
        }
        
        if(success) {
            try {
                // A failed bootloader exit is only reported; complete still receives true.
                exitBootloader(cancelled);
            } catch(TransferFailException ex) {
                progressMessage("Failed to exit bootloader");
                Exceptions.printStackTrace(ex);
            }
        }
        
        complete(success);
    }
    
    /**
     * Is device circuits
     */
    public boolean isCircuit(int type, int subType) {
        // The result comes from channelFlag alone; the type arguments have no effect on it.
        return channelFlag;
    }
    
    /**
     * Verify device after performing an upgrade
     */
    public boolean verifyUpgrade(AtomicBoolean cancelled) throws IOException, TransferFailException {
        if(cancelled.get())
            return false;
        
        if(isCircuit(type, subType)) {
            // Entries are cleared first so circuits dropped in earlier rounds report null rather
            // than an old code.
            for(int i=0;i<8;i++)
                lastStatus[i] = null;
            progressMessage("Verify upgrade of circuit(s)");
            
            byte[] readEEProm = readEEProm(16, 4, cancelled);
            
            if(readEEProm == null) {
                lastSingleStatus = ReturnCode.FAILED_TO_READ_EEPROM;
                return false;
            }
            
            // Circuit mode: bit 0x20 of the first status byte at address 16 means processing is
            // still under way, and the eight bytes at address 8 hold one return code per circuit.
            boolean running = (readEEProm[0] & 0x20) != 0;
            if(running) {
                lastSingleStatus = ReturnCode.STILL_RUNNING;
                return false;
            }
            
            byte [] returnCodes = readEEProm(8, 8, cancelled);
            if(returnCodes == null) {
                lastSingleStatus = ReturnCode.FAILED_TO_READ_EEPROM;
                return false;
            }
            
            ReturnCode [] codes = new ReturnCode[8];

            for(int i=0;i<8;i++) {//channel
                // The byte is masked to 0..255 before lookup so values above 127 are not negative.
                codes[i] = ReturnCode.findCode(returnCodes[i] & 0xff);
                LOG.info("Circuit return status {}: {}", i, codes[i]);
                
                progressMessage(String.format("Circuit %d: %s",i+1,codes[i]));
                // Adds about four seconds per verification round across the eight circuits.
                delay(500);
            }
            
            // Returns true even when some circuits fail; failing circuits are removed from
            // runningCircuits and easyUpgrade stops only when none remain.
            for(int i=0;i<8;i++) {//channel
                if(runningCircuits[i]) {
                    runningCircuits[i] = codes[i] == ReturnCode.FLASHOK || codes[i] == ReturnCode.RC_TIMEOUT;
                    lastStatus[i] = codes[i];
                }
            }
            
            return true;
        } else {//for all page zeros
            lastSingleStatus = null;
            
            byte[] readEEProm = readEEProm(16, 4, cancelled);
            if(readEEProm == null) {
                lastSingleStatus = ReturnCode.FAILED_TO_READ_EEPROM;
                return false;
            }
            
            // Single-device mode: bit 0x01 of byte 0 is the running flag and byte 1 the return
            // code.
            boolean running = (readEEProm[0] & 0x01) == 1;
            if(running) {
                //even if return status looks like all is good
                //running means that we must keep waiting
                lastSingleStatus = ReturnCode.STILL_RUNNING;
                return false;
            }
            
            ReturnCode code = ReturnCode.findCode(readEEProm[1] & 0xff);
            
            lastSingleStatus = code;
            
            // Any code other than FLASHOK ends verification with an IOException instead of another
            // retry.
            if(ReturnCode.FLASHOK.equals(code)) {
                return true;
            }

            //throw error with more detailed string
            throw new IOException("Firmware failed to process on device: "+code.name());
        }
    }
    
    private void checkDeviceType(NfcDeviceInfo deviceInfo, int type, int subType) throws IOException {
        RakBoxType rtype = RakBoxType.findType(deviceInfo.getDeviceType());
        
        // Types that RakBoxType marks with isMbType pass without comparing type or subtype.
        if(rtype != null && rtype.isMbType()) {//we use rakbox as whitelist
            //special case give up here
            return;
        }
        
        // Otherwise both type and subtype must match the file's TYPE record exactly.
        if((deviceInfo.getDeviceType() != type) || (deviceInfo.getDeviceSubType() != subType)) {
            throw new IOException("Wrong Device Type "+CAN.translateTypeString(type, subType)+" != "+deviceInfo.getDeviceType()+":"+deviceInfo.getDeviceSubType());
        }
    }
    
    private byte handleChannelFlags() {
        byte val = 0;
        // Bit i is set for each circuit still marked running.
        for(int i=0;i<runningCircuits.length;i++) {
            val = Raw.setBit(val, i, runningCircuits[i]);
        }
        return val;
    }
    
    /**
     * Verify that device matches the firmware about to be uploaded
     * Get device info and check against/verify information will from file
     */
    public void verifyDeviceType(AtomicBoolean cancelled) throws IOException {
        if(type == -1 || subType == -1){
            throw new IOException("Invalid File");
        }
        
        NfcDeviceInfo deviceInfo;
        // Polls every 500 ms until device info is read; a cancel returns without throwing, and the
        // caller's loop then stops on the cancelled flag.
        while(true) {
            if(cancelled.get())
                return;
            
            deviceInfo = getDeviceInfo(cancelled);//device info is loaded again at this point
            
            if(deviceInfo != null)
                break;
            
            progressMessage("Device Not Found");
            
            delay(500);
        }
        
        // A bootloader version with all three parts 0xFF is rejected before the type check.
        if(deviceInfo.getBlVersionMaj() == 0xFF && deviceInfo.getBlVersionMin() == 0xFF && deviceInfo.getBlVersionRev() == 0xFF)
            throw new IOException("The bootloader version is invalid");
        
        checkDeviceType(deviceInfo, type, subType);
        
        //check that the bootloader we are upgrading is not too old//
        
        byte [] needsToBe;
        // Minimum bootloader version by device family: RSR_DMX, RSR_DALI, RMR_DMX and WMR_DMX need
        // 1.0.5, RCI_4L, RCI_7M and RNC_XXX need 1.0.3, and unknown or other types need 1.0.4.
        CanType translateType = CAN.translateType(deviceInfo.getDeviceType(), deviceInfo.getDeviceSubType());
        if(null == translateType) {
            needsToBe = new byte[]{1,0,4};
        } else switch (translateType) {
            case RSR_DMX:
            case RSR_DALI:
            case RMR_DMX:
            case WMR_DMX:
                needsToBe = new byte[]{1,0,5};
                break;
            case RCI_4L:
            case RCI_7M:
            case RNC_XXX:
                needsToBe = new byte[]{1,0,3};
                break;
            default:
                needsToBe = new byte[]{1,0,4};
                break;
        }
        
        if(!Versions.isHighEnough(deviceInfo.getVersion(), needsToBe))
            throw new IOException("The bootloader version is not high enough to be upgraded");
    }
    
    private NfcDeviceInfo getDeviceInfo(AtomicBoolean cancelled) {
        try {
            // Device info is read as ten bytes from address 32; transfer failures are reported and
            // mapped to null so verifyDeviceType keeps polling.
            byte [] readEEProm = readEEProm(32,10, cancelled);
            if(readEEProm == null)
                return null;
            
            NfcDeviceInfo inf = new NfcDeviceInfo();
            inf.setData(readEEProm);
            
            return inf;
        } catch (TransferFailException tf) {
            progressMessage(tf.getMessage());
            return null;
        }
    }
    
    /**
     * Clear new upgrade status to allow new upgrade to occur
     */
    public boolean clearExistingStatus(AtomicBoolean cancelled) throws IOException {
        // Transfer failures retry every 100 ms; a read-back mismatch returns false with no retry,
        // and a cancel seen after a failure becomes an IOException.
        while(!cancelled.get()) {
            try {
                if(isCircuit(type, subType)) {//write 8 zeros across multiple circuits
                    byte [] data = new byte[8];
                    return writeAndVerify(8, data, cancelled);
                } else {//write 1 zero at status location
                    byte [] data = new byte[1];
                    return writeAndVerify(17, data, cancelled);
                }
            } catch (TransferFailException tf) {
                if(cancelled.get()) {
                    throw new IOException(tf);
                }
                delay( 100);
            }
        }
        
        return false;
    }

    public boolean writeAndVerify(int add, byte[] data, AtomicBoolean cancelled) throws TransferFailException {
        putEeprom(add, data, data.length, false, cancelled);
        
        //verify
        byte [] readVal = readEEProm(add, data.length, cancelled);
        // A null read-back compares unequal, so the result is false.
        return Arrays.equals(data, readVal);
    }
    
    private void exitBootloader(AtomicBoolean cancelled) throws TransferFailException {
        //exit bootloader, MUST hit send here first before device restart
        if(!isCircuit(type, subType)) {
            // In single-device mode a zero goes to 0x91 before the four 0xFF bytes at address 16;
            // a restart failure is only logged.
            uploadSimple(0x91, new byte[]{0}, 1, cancelled);
        }
        
        //write 4 bytes
        uploadSimple(16, new byte[]{-1,-1,-1,-1}, 4, cancelled);
        
        try {
            restartDevice();
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * single write upload without restart and verify
     */
    private void uploadSimple(int add, byte[] data, int upLength, AtomicBoolean cancelled) throws TransferFailException {
        // Retries every 500 ms; a failure after a cancel is rethrown, while a cancel seen before
        // any attempt returns silently.
        while(!cancelled.get()) {
            try {
                putEeprom(add, data, upLength, false, cancelled);
                return;
            } catch (TransferFailException tf) {
                if(cancelled.get()) {
                    throw tf;
                }
                delay(500);
            }
        }
    }
}
