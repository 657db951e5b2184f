/*
 * Interprets one line of console text and runs the matching device action, with subclasses
 * supplying the output streams, the NFC and command interfaces and the status line.
 * handleUserInput first offers the text to customHandle, then checks the fixed keywords ver,
 * restart and nfc/nfcinfo/info, and finally parses the comma-separated send, write and writehouse
 * commands, whose numbers are decimal. Any unrecognized or malformed command ends in the catch
 * block, which prints the usage text. The NFC query reads a fixed info block, finds a registered
 * Device implementation for the reported type, then reads and prints that device's address block.
 */
package com.dradelio.racom;

import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.structures.DeviceAddress;
import com.dradelio.raapi.structures.NfcDeviceAddress;
import com.dradelio.raapi.structures.NfcDeviceInfo;
import com.dradelio.raapi.structures.RaStructure;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Lookup;

public abstract class UserInputHandlerV2 {

    public abstract RaInputOutput getIoLog();
    
    public abstract void versionInput() throws IOException;
    
    public abstract void restartAndDisconnect() throws IOException;
    
    public abstract ControlDeviceNfc getControlDeviceNfc();
    
    public abstract ControlDeviceCommands getControlDeviceCommands();
    
    public abstract void setStatusLine(String statusLine);
    
    /**
     * Hook for subclasses: returning true consumes the text and skips all built-in commands.
     */
    public boolean customHandle(String enteredText){
        return false;
    }
    
    public void handleUserInput(String enteredText) {
        try {
            
            if(customHandle(enteredText)){
                return;
            }
            
            if (enteredText.equalsIgnoreCase("ver")) {

                versionInput();

                return;
            }

            if (enteredText.equalsIgnoreCase("restart")) {

                restartAndDisconnect();                

                return;
            }

            if (enteredText.equalsIgnoreCase("nfc") || enteredText.equalsIgnoreCase("nfcinfo") || enteredText.equalsIgnoreCase("info")) {
                nfcInfoInput();

                return;
            }

            // Limit 7 keeps at most seven fields, so commas past the sixth stay in the last field.
            // A command with too few fields throws ArrayIndexOutOfBoundsException and a non-number
            // throws NumberFormatException; both reach the usage message.
            String[] split = enteredText.split(",", 7);

            boolean send = split[0].equalsIgnoreCase("send");
            boolean write = split[0].equalsIgnoreCase("write");
            boolean writeHouse = split[0].equalsIgnoreCase("writehouse");

            if(send) {
                int room = Integer.parseInt(split[1]);
                int channel = Integer.parseInt(split[2]);
                int instruction = Integer.parseInt(split[3]);

                // Instruction 11 is the one the write branch sends, so it is refused here and
                // writes must pass the room-0 check below.
                if(instruction == 0x0B){
                    getIoLog().getErr().println("Must use write command not command 11");
                    return;
                }
                
                int data = 0;
                // Data and subdata default to 0, so send,5,2,3 sends room 5, channel 2,
                // instruction 3, data 0, subdata 0.
                if (split.length > 4) {
                    data = Integer.parseInt(split[4]);
                }
                
                int subdata = 0;
                if (split.length > 5) {
                    subdata = Integer.parseInt(split[5]);
                }
                
                getControlDeviceCommands().sendSubCommand(room, channel, instruction, data, subdata);

                return;
            }

            if(write || writeHouse) {
                int room = Integer.parseInt(split[1]);
                
                // Room 0 can be written only through writehouse.
                if(room == 0 && !writeHouse){
                    getIoLog().getErr().println("Writing room 0 disallowed");
                    return;
                }

                int channel = Integer.parseInt(split[2]);
                
                // Field 3 is the address and field 4 the data, and they are passed in swapped
                // order as data and subdata: write,5,2,100,7 sends room 5, channel 2, instruction
                // 11, data 7, subdata 100.
                int data = Integer.parseInt(split[4]);
                int address = Integer.parseInt(split[3]);
                getControlDeviceCommands().sendSubCommand(room, channel, 0x0B, data, address);                

                String out = String.format("SEND Room:%d Channel:%d Write Address:%d Data: %d",
                        room, channel, address, data);               
                
                getIoLog().getOut().println(out);
                setStatusLine(out);
                
                return;
            }
            
            // Text that matched no command is routed to the same usage message as a parse error.
            throw new Exception();

        } catch (Exception e) {

            getIoLog().getErr().println("---------------------------------");
            getIoLog().getErr().println("Invalid Command: " + e.toString());
            getIoLog().getErr().println("Format: send,room,channel,instruction,data,subdata");
            getIoLog().getErr().println("Format: write,room,channel,address,data");
            getIoLog().getErr().println("Note: Must be in decimal");
            getIoLog().getErr().println("---------------------------------");            
        }
    }

    /**
     * This section will get the connected device type, class and UID via NFC
     */
    private void nfcInfoInput() {

        // Nothing here sets this flag, so the read is never cancelled from this method.
        AtomicBoolean cancelled = new AtomicBoolean(false);

        PrintWriter versionOutput = getIoLog().getOut();
        versionOutput.println("---------------------------------");

        NfcDeviceInfo info = null;
        try{
            
            //Read the NFC Device Type, Bootloader, Firmware version etc
            byte[] readEEProm = getControlDeviceNfc().readNfcEeprom(0x0020, 10, cancelled);
            // The 10 bytes read from NFC EEPROM address 0x0020 fill the info structure whose
            // version and type fields are printed below.
            info = new NfcDeviceInfo();
            info.setData(readEEProm);
            versionOutput.println(String.format("NFC Bootloader Version %d.%d.%d", info.getBlVersionMaj(), info.getBlVersionMin(), info.getBlVersionRev()));
            versionOutput.println(String.format("NFC Device Version %d.%d.%d", info.getVersionMaj(), info.getVersionMin(), info.getVersionRev()));
            versionOutput.println(String.format("NFC Device Type %d, SubType %d, Translated %S", info.getDeviceType(), info.getDeviceSubType(), info.getTranslatedType()));
        
        }catch (TransferFailException ex){
            // Returns before the closing separator line; the early returns below do the same.
            versionOutput.println("Not Found");
            return;
        }
        
        try{
            String typeString = info.getTranslatedTypeString();

            Class<? extends Device> deviceClass = null;
            // Searches the Device implementations registered with the NetBeans Lookup. The first
            // one whose isType accepts the translated type string supplies the class, which is
            // then instantiated fresh through its no-argument constructor.
            Collection<? extends Device> lookupAll = Lookup.getDefault().lookupAll(Device.class);
            for(Device dl : lookupAll){
                if(dl.isType(typeString)){
                    deviceClass = dl.getClass();
                    break;
                }
            }

            if(deviceClass == null){
                versionOutput.println("Device class not found for " + typeString + " (Please check for updates)");
                return;
            }

            Device dev;
            try {
                dev = deviceClass.newInstance();
            } catch (InstantiationException ex) {
                versionOutput.println("Failed to create device #1 class for " + typeString);
                return;
            } catch (IllegalAccessException ex) {
                versionOutput.println("Failed to create device #2 class for " + typeString);
                return;
            }

            String displayType = dev.getDisplayType();

            //Read the Device Address
            TransferLocation deviceAddressEep = dev.getEPROMloc("DeviceAddress");
            if(deviceAddressEep == null){
                versionOutput.println(dev.getDisplayType() + " does not have DeviceAddress Eeprom");
                return;
            }
            // The location's data class decides which DeviceAddress layout is built from the bytes
            // read next.
            Class<? extends DeviceAddress> dataClass = deviceAddressEep.getDataClass();

            DeviceAddress address;
            try {
                address = dataClass.newInstance();
            } catch (InstantiationException ex) {
                versionOutput.println("Failed to create DeviceAddress #1 for " + dev.getDisplayType());
                return;
            } catch (IllegalAccessException ex) {
                versionOutput.println("Failed to create DeviceAddress #2 for " + dev.getDisplayType());
                return;
            }

            // Reads exactly the address and length this device type declares for its DeviceAddress
            // block.
            byte[] readEEProm = getControlDeviceNfc().readNfcEeprom(deviceAddressEep.getAddress(),
                    deviceAddressEep.getLength(), new AtomicBoolean(false));

            // Only an RaStructure can be filled from raw bytes, so other DeviceAddress types stop
            // here.
            if(address instanceof RaStructure == false){
                versionOutput.println("Failed to create structure");
                return;
            }

            ((RaStructure)address).setData(readEEProm);

            
                versionOutput.println("NFC Device Serial UID " + getControlDeviceNfc().getCurrentUid());
            

            // The stored UID is printed only for NFC address layouts, after the UID reported by
            // the NFC interface.
            if(address instanceof NfcDeviceAddress){
                versionOutput.println("NFC Device UID " + address.getUid());
            }

            versionOutput.println("NFC Device Name " + displayType);
            versionOutput.println("NFC Device EHouse " + address.getExtendedHouse());
            versionOutput.println("NFC Device House " + address.getHouse());
            versionOutput.println("NFC Device Room " + address.getRoom());
            versionOutput.println("NFC Device Channel " + address.getChannel());
            
        }catch (TransferFailException ex){
            // A failed read in this second phase prints its message and still falls through to the
            // closing separator.
            versionOutput.println("Not Found #3");
            
        }
        versionOutput.println("---------------------------------");

    }        
}
