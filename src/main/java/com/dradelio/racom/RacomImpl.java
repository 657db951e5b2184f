/*
 * Keeps the program's communication devices in one place, picks one of them by ability for each
 * task, and routes transfers, commands and online checks through that device. Selection goes
 * through isCapable and isCapableConnected, which check availability, the reported ability and the
 * Java interface the caller will cast to. The returned device is always the first match in the
 * devices list. notConnected and connect change the shared state: a static primary device, and a
 * static lookup content holding the connected device or the last published event. Prompts made
 * through an optional CommsHelper are limited to one per ability every 4000 ms. Transfer methods
 * fetch details from the RacomTransfer service in the default lookup and pass them to a new
 * uploader or downloader built with the shared progress handle.
 */
package com.dradelio.racom;

import com.dradelio.action.RActionAk;
import com.dradelio.action.RActionSetColortemp;
import com.dradelio.action.RActionSetRgb;
import com.dradelio.nfc.RacomNfc;
import com.dradelio.raapi.Ability;
import com.dradelio.raapi.AudioDiscover;
import com.dradelio.raapi.BridgeControlDevice;
import com.dradelio.raapi.CAN;
import com.dradelio.raapi.CanBusyException;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.ControlDeviceException;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.DeviceStatus;
import com.dradelio.raapi.DeviceStatusType;
import com.dradelio.raapi.DeviceVersionType;
import com.dradelio.raapi.EEPROMloc;
import com.dradelio.raapi.EthernetDevice;
import com.dradelio.raapi.House;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.RacomInterface;
import com.dradelio.raapi.RacomInterfaceExtra;
import com.dradelio.raapi.RacomTransfer;
import com.dradelio.raapi.RacomTransferDetails;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.SkippedTranferException;
import com.dradelio.raapi.StringDevice;
import com.dradelio.raapi.TcpControlDevice;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.models.NfcInfo;
import com.dradelio.raapi.structures.NfcDeviceInfo;
import com.dradelio.rasoft.CommsHelper;
import com.dradelio.rasoft.NfcInfoToDeviceStatusAdapter;
import com.dradelio.rasoft.RacomDeviceChange;
import com.dradelio.rasoft.exceptions.HubHttpException;
import com.dradelio.util.CanToRacom;
import com.dradelio.util.RgbColor;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.ws.rs.ProcessingException;

import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ServiceProvider;

/**
 * Registered as the RacomInterface service, so Lookup.getDefault() can find it. The fields ic, al,
 * _primaryDevice, progress, CUSTOM_BRIDGES and MAC_VAL are static and shared by all instances,
 * while devices and lastAsked belong to each instance.
 */
@ServiceProvider(service = RacomInterface.class)
public class RacomImpl implements RacomInterface, RacomInterfaceExtra {
    
    /**
     * Source of the localized messages; every getString key used below must exist in it, or
     * ResourceBundle throws MissingResourceException.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/dradelio/racom/Bundle");

    /**
     * ic and al are created together by checkIC. publishToInstanceContext uses ic without calling
     * checkIC, so connect or getLookupAsObject must have run before it.
     */
    private static InstanceContent ic;
    private static AbstractLookup al;

    /**
     * Builds an INFO record whose message is the action name and whose parameters are data, then
     * logs it under UI_LOGGER_NAME; connect uses it with "CONNECT", the result and the device's
     * simple class name.
     */
    private static void logAction(String name, Object[] data) {
        LogRecord rec = new LogRecord(Level.INFO,name);
        rec.setParameters(data);
        rec.setLoggerName(UI_LOGGER_NAME);
        Logger.getLogger(UI_LOGGER_NAME).log(rec);
    }

    /**
     * Set by setPrimaryDevice, and by connect for PRIMARY-capable devices. disconnect clears it
     * only when it is the same instance. It is the fallback target for online checks and the only
     * source of the hub in getWebsocketDevice.
     */
    private static ControlDevice _primaryDevice;

    /**
     * Handed to every new uploader or downloader and to each ControlDeviceImpl when it connects;
     * setProgressMonitor replaces it.
     */
    private static RProgressHandle progress;
    
    private static final String UI_LOGGER_NAME = "com.dradelio.racom";
    
    /**
     * Public, static and mutable; addCustomBridge appends to it and clearCommsDevices empties it.
     */
    public static final List<InetAddress> CUSTOM_BRIDGES = new ArrayList<>();
    
    /**
     * List order is priority: getCapableDevice, getCapableConnectedDevice and findRealDevice each
     * return the first device that matches.
     */
    private final List<ControlDevice> devices;
    public RacomImpl(){
        devices = new ArrayList<>();
    }
    
    /**
     * Recreates both objects when either is null, so al always wraps the current ic.
     */
    private void checkIC() {
        if (ic == null || al == null) {
            ic = new InstanceContent();
            al = new AbstractLookup(ic);
        }
    }

    /**
     * Returns the lookup untyped and creates it on first use.
     */
    public Object getLookupAsObject() {
        checkIC();
        return al;
    }
    
    public ControlDevice getPrimaryDevice(){
        return _primaryDevice;
    }
    
    public ControlDeviceCommands getConnectedCommandsDevice(){
        // The cast below holds because isCapable rejects a SEND_COMMAND device that does not
        // implement ControlDeviceCommands; the CAN_BUS and SEND_NFC getters rely on the same check
        // for their casts.
        ControlDevice d = getCapableConnectedDevice(ControlDeviceAbility.SEND_COMMAND);
        if(d == null)
            return null;
        return (ControlDeviceCommands) d;
    }
    
    @Override
    public ControlDeviceWired getConnectedWiredDevice(){
        ControlDevice d = getCapableConnectedDevice(ControlDeviceAbility.CAN_BUS);
        if(d == null)
            return null;
        return (ControlDeviceWired) d;
    }
    
    public ControlDeviceNfc getConnectedNfcDevice(){
        ControlDevice d = getCapableConnectedDevice(ControlDeviceAbility.SEND_NFC);
        if(d == null)
            return null;
        return (ControlDeviceNfc) d;
    }
    
    /**
     * Returns the hub only when it is the primary device; a hub that sits in devices without being
     * primary gives null.
     */
    public HubControlDeviceImpl getWebsocketDevice(){
        if(_primaryDevice instanceof HubControlDeviceImpl)
            return (HubControlDeviceImpl) _primaryDevice;
        else
            return null;
    }
        
    /**
     * A device qualifies when it is available and reports the ability. For CAN_BUS, SEND_NFC and
     * SEND_COMMAND it must also implement ControlDeviceWired, ControlDeviceNfc or
     * ControlDeviceCommands; otherwise the device name and a bundle message go to stderr and the
     * result is false. Other abilities need no type check.
     */
    private boolean isCapable(ControlDevice cd, ControlDeviceAbility ability){
        if(cd.isAvailable() && cd.isCapable(ability)){
            if(ability.equals(ControlDeviceAbility.CAN_BUS)){
                if(!(cd instanceof ControlDeviceWired)){
                    System.err.println( cd.getDeviceName() + BUNDLE.getString("IS NOT WIRED"));
                    return false;
                }
            }else if(ability.equals(ControlDeviceAbility.SEND_NFC)){
                if(!(cd instanceof ControlDeviceNfc)){
                    System.err.println( cd.getDeviceName() + BUNDLE.getString("IS NOT NFC"));
                    return false;
                }            
            }else if(ability.equals(ControlDeviceAbility.SEND_COMMAND)){
                if(!(cd instanceof ControlDeviceCommands)){
                    System.err.println(cd.getDeviceName() + BUNDLE.getString("IS NOT COMMANDS"));
                    return false;
                }            
            }
            return true;
        }else{
            return false;
        }        
    }
    
    /**
     * First available, capable device, whether or not it is connected.
     */
    public ControlDevice getCapableDevice(ControlDeviceAbility ability){
        for (ControlDevice device : devices) {
            if (isCapable(device, ability)) {
                return device;
            }
        }
        return null;
    }
    
    @Override
    public ControlDevice getCapableConnectedDevice(ControlDeviceAbility ability){
        for (ControlDevice device : devices) {
            if(isCapableConnected(device,ability)) 
                return device;
        }
        return null;
    }
 
    /**
     * A null ability skips isCapable entirely, so availability is not checked and any connected
     * device qualifies.
     */
    private boolean isCapableConnected(ControlDevice device, ControlDeviceAbility ability) {
        if( ability!= null && !isCapable(device, ability) )
                return false;
        
            if(device.isConnected()) {
                return true; 
            }
            return false;
        
    }
    
    /**
     * Connects cd and makes it the device published in the lookup. Returns whether cd.connect()
     * succeeded.
     */
    public boolean connect(ControlDevice cd){
        
        // Disconnects every other connected device first, so only one available device stays
        // connected; a device marked unavailable keeps its connection.
        for(ControlDevice dev : devices){
            if(dev.isAvailable() && dev.isConnected()){
                dev.disconnect();
            }
        }
                
        checkIC();
        // The progress handle is set before connect, so it is in place while the connection is
        // made.
        if(cd instanceof ControlDeviceImpl){
            ((ControlDeviceImpl) cd).setProgressMonitor(progress);
        }
        boolean connected = cd.connect();
        // The house id is checked whether or not the connection succeeded.
        if(cd instanceof ControlDeviceImpl)
        ((ControlDeviceImpl) cd).checkHouseId();
                
        if(connected) {
            
            // Replaces the whole lookup content, so listeners see exactly the new device. A failed
            // connect leaves the lookup empty.
            ic.set(Collections.singleton(cd), null);
            if(cd.isCapable(ControlDeviceAbility.PRIMARY)) //TODO: not sure we need this
                setPrimaryDevice(cd);
        } else
            ic.set(Collections.EMPTY_LIST,null);
        
        logAction("CONNECT", new Object[]{connected,cd.getClass().getSimpleName()});
        return connected;
    }
    
    @Override
    public void disconnect(ControlDevice cd){
        if(cd == null)
            return;
        
        if(_primaryDevice == cd)
            _primaryDevice = null;
        
        cd.disconnect();
        //make sure we are not showing any possibly stale rasoft info
        try
        {
            // If no RacomDeviceChange service is registered, lookup returns null and the call
            // below throws; the catch absorbs that along with any other failure.
            RacomDeviceChange deviceViewerLookup = Lookup.getDefault().lookup(RacomDeviceChange.class);
            deviceViewerLookup.clearRasoftHubDevices();
        } catch(Exception ignored) {
            
        }
    }
    /**
     * Fetches the devices known to the hub in the background, if the primary device is a hub.
     */
    public void refreshExtraInformation(){
        // The fetch runs on a new thread so the caller is not blocked; failures are only printed,
        // and nothing happens unless the primary device is a hub.
        if(_primaryDevice instanceof HubControlDeviceImpl hub){
                    new Thread(()->{
                        try {
                            hub.fetchHubRasoftDevices();
                        } catch (HubHttpException ex) {
                            Exceptions.printStackTrace(ex);
                        }
                    }).start();
                }
    }        
    
    public void uploadDeviceName(int roomId, int channelId, String name, String discriminator){
        
        // Runs in the background like refreshExtraInformation: the caller gets no result and no
        // error, and nothing is sent unless the primary device is a hub.
        if(_primaryDevice instanceof HubControlDeviceImpl hub){
               
            new Thread( ()->{
                try {
                    hub.uploadDeviceName(roomId, channelId, name, discriminator);
                } catch (HubHttpException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }).start();
            
        }
    }
    /**
     * upload room list and names to the hub
     * @throws TransferFailException if the device is not reached through a hub or the upload fails
     */
    public void uploadRoomData(Device d, House roomData) throws TransferFailException {
        // The hub is found by matching d through findRealDevice, not through the primary device,
        // so d must resolve to an available HubControlDeviceImpl. Otherwise TransferFailException
        // is thrown with a null location, and hub HTTP errors are wrapped the same way.
        ControlDevice cd = findRealDevice(d);
        if(!(cd instanceof HubControlDeviceImpl)){
            throw new TransferFailException(null, "Requires HUB connection");
        }
        HubControlDeviceImpl hubCd = (HubControlDeviceImpl) cd;
        try {
            hubCd.uploadRooms(roomData.getRoomList());
        } catch (HubHttpException ex) {
            throw new TransferFailException(null, "uploadRoomData", ex);
        }
    }
    
    public List<ControlDevice> findControlDevices(){
        // Marks every known device unavailable before discovery updates the same list in place.
        // Any device that discovery does not mark available again is then skipped by the
        // availability checks. Returns the live list.
        for(ControlDevice d : devices){
            d.setAvailable(false);
        }
        FindControlDevices.find(devices);
        return devices;
    }

    /**
     * Replaces the list contents in place, so references obtained earlier from getControlDevices
     * see the new devices.
     */
    public void testAddControlDevice(List<ControlDevice> l){
     devices.clear();
     devices.addAll(l);
    }
    
    /**
     * A null argument only clears the primary device. Otherwise primarySet is called for
     * ControlDeviceImpl, and the device is added to the list if contains does not find it.
     */
    public void setPrimaryDevice(ControlDevice device){
        if(device == null){
            _primaryDevice = null;
            return;
        }
        _primaryDevice = device;
        if(device instanceof ControlDeviceImpl) {
            ((ControlDeviceImpl) _primaryDevice).primarySet();
        }
        if(!devices.contains(device))
            devices.add(device);
    }
    
    /**
     * Runs later on the Swing event thread. The content is emptied first, so it passes through an
     * empty state before holding only event, which replaces any device published by connect.
     */
    public static void publishToInstanceContext(Object event) {

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                ic.set(Collections.EMPTY_LIST, null);
                ic.set(Collections.singleton(event), null);
            }
        });

    }
    
    /**
     * Returns the live list, not a copy.
     */
    public List<ControlDevice> getControlDevices(){
        return devices;
    }
    
    /**
     * Picks the control device for an online check, in this order: CONTROL_DEVICE_TRANSFER gives
     * the primary device, and NFC-only gives the connected NFC device. An NfcAdopter whose uid is
     * on the reader gets the NFC device; otherwise WIRED gives the CAN-bus device and WIRELESS the
     * commands device, with the primary device as the last fallback. For example, an NFC and WIRED
     * adopter whose tag is not on the reader falls through to the CAN-bus device.
     */
    protected ControlDevice getControlDeviceForOnline(Device singleDevice)
    {
        if (singleDevice.isCapable(Ability.CONTROL_DEVICE_TRANSFER)) {
            return _primaryDevice;
        }
        if (singleDevice.isCapable(Ability.NFC)  && !singleDevice.isCapable(Ability.WIRELESS) && !singleDevice.isCapable(Ability.WIRED)) {
            return getCapableConnectedDevice(ControlDeviceAbility.SEND_NFC);
        }
        if (singleDevice instanceof NfcAdopter) {
            if (singleDevice.isCapable(Ability.NFC)) {
                String nfcId = ((NfcAdopter) singleDevice).getNfcUid();
                if (null != nfcId) {
                    ControlDevice cd = getCapableConnectedDevice(ControlDeviceAbility.SEND_NFC);
                    if (cd != null && cd instanceof ControlDeviceNfc) {
                        ControlDeviceNfc nfc = (ControlDeviceNfc) cd;
                        // Uses the NFC device only when the tag currently on it has this device's
                        // uid.
                        if (nfcId.equals(nfc.getCurrentUid())) {
                            return cd;
                        }
                    }
                }
            }
        }
        if (singleDevice.isCapable(Ability.WIRED)) {
            return getCapableConnectedDevice(ControlDeviceAbility.CAN_BUS);
        }
        if (singleDevice.isCapable(Ability.WIRELESS)) {
            return getCapableConnectedDevice(ControlDeviceAbility.SEND_COMMAND);
        }

        return _primaryDevice;
    }
    
    /**
     * Sums count × length over every EEPROM location. For example, locations of 4×16 and 1×32 give
     * 96, and an empty array gives 0.
     */
    public int totalSize(Device d){
        int totalSize = 0;
        EEPROMloc [] eepromLocs = d.getEPROMlocs();
            for(TransferLocation ee : eepromLocs){
                totalSize += ee.getCount() * ee.getLength();
            }
        
        return totalSize;
    }
    
    
    public void downloadDevice(Device d, 
            TransferLocation location, 
            TransferOption transferOption, 
            AtomicBoolean cancelled) 
            throws TransferFailException, IOException, SkippedTranferException{
        
        // The first argument to getTransferDetails is false in both download methods and true in
        // both upload methods.
        RacomTransfer rt = Lookup.getDefault().lookup(RacomTransfer.class);        
        
        RacomDownloader dl = new RacomDownloader(progress);
        RacomTransferDetails td;
        try {
            // An IOException while getting details becomes TransferFailException with the RI0
            // message and the given location.
            td = rt.getTransferDetails(false, d, location, transferOption, false);
        } catch (IOException ex) {
            throw new TransferFailException(location, BUNDLE.getString("FAILED TO GET TRANSFER DETAILS #RI0"), ex);
        }
        // Applies the downloaded data through the details rather than returning it; downloadData
        // is the variant that hands back bytes.
        dl.startSetDevice(td, location, cancelled);
    }
    
    public byte[] downloadData(RoomChannel roomChannel,
                                TransferLocation a_location,
                                TransferOption transferOption,
                                AtomicBoolean cancelledByUser) 
    throws TransferFailException, IOException, SkippedTranferException
    {
        RacomTransfer rt = Lookup.getDefault().lookup(RacomTransfer.class);
        RacomDownloader dl = new RacomDownloader(progress);
        RacomTransferDetails td;
        try {
            td = rt.getTransferDetails(false, roomChannel, a_location, transferOption, false);
        } catch (IOException ex) {
            throw new TransferFailException(a_location, BUNDLE.getString("FAILED TO GET TRANSFER DETAILS #RI0"), ex);
        }
        
        // Returns the raw bytes read for this room and channel.
        return dl.startWithReturn(td, a_location, cancelledByUser);
        
    }
    
    public void uploadDevice(Device d, 
            TransferLocation a_location, 
            TransferOption o,
            AtomicBoolean cancelledByUser) throws TransferFailException, SkippedTranferException {
        RacomTransfer rt = Lookup.getDefault().lookup(RacomTransfer.class);        
        RacomUploader ul = new RacomUploader(progress);
        RacomTransferDetails tfx;
        try {
            tfx = rt.getTransferDetails(true, d, a_location, o, false);
        } catch (IOException ex) {
            throw new TransferFailException(a_location, BUNDLE.getString("FAILED TO GET TRANSFER DETAILS #RI0"), ex);
        }
        // Null details are rejected here with the RI1 message before the uploader starts.
        if(tfx == null)
            throw new TransferFailException(a_location, BUNDLE.getString("FAILED TO GET TRANSFER DETAILS #RI1"));

        try {
            ul.start(tfx, a_location, cancelledByUser);
        } catch (IOException ex) {
            // Keeps the uploader's own IOException message when it has one and falls back to the
            // bundle text when the message is null.
            if(ex.getMessage() != null)
                throw new TransferFailException(a_location, ex.getMessage(), ex);
            else
                throw new TransferFailException(a_location, BUNDLE.getString("IO ERROR, RETRYING"), ex);                    
        }
    }
    
    public void uploadData(RoomChannel roomChannel, TransferLocation a_location, byte[] data, TransferOption o, AtomicBoolean cancelledByUser)
            throws TransferFailException, SkippedTranferException {
        RacomTransfer rt = Lookup.getDefault().lookup(RacomTransfer.class);
        RacomUploader ul = new RacomUploader(progress);
        RacomTransferDetails tfx;
        try {
            tfx=rt.getTransferDetails(true, roomChannel, a_location, o, false);
        } catch (IOException ex) {
            throw new TransferFailException(a_location,BUNDLE.getString("FAILED TO GET TRANSFER DETAILS #RI0"), ex);
        }
        try{
            // Sends the caller's bytes; any uploader IOException becomes TransferFailException
            // with the fixed "UPLOADER IO FAIL" text.
            ul.start(tfx, a_location, data, cancelledByUser);
        }catch(IOException ex){
            throw new TransferFailException(a_location, BUNDLE.getString("UPLOADER IO FAIL"), ex);
        }
        
    }
        
    public void setProgressMonitor(RProgressHandle progressHandle) {
        // Resets the shared Racom progress counter to 0 before the new handle is stored.
        Racom.currentProgress = 0;
        progress = progressHandle;
        // Only connected ControlDeviceImpl devices get the handle now; other devices receive it
        // when connect is called on them.
        for (ControlDevice cd : devices){
            if (cd.isConnected() && cd instanceof ControlDeviceImpl)
                ((ControlDeviceImpl)cd).setProgressMonitor(progressHandle);        
        }        
    }      
    
    public byte[] getCommDeviceVersion()
        throws IOException{
                
        // Returns null when no device can be connected, or no primary device is set. notConnected
        // may prompt the user or run discovery first.
        if(notConnected(null) || _primaryDevice == null) return null;
        
        // When notConnected(null) was satisfied by a connected device other than the primary, the
        // version still comes from the primary device.
        return _primaryDevice.getCommsVersion();
    }
    
    @Override
    public ControlDevice findRealDevice(Device d){
        if(devices == null || devices.isEmpty())
            return null;
        if(d instanceof EthernetDevice){
            EthernetDevice dbDev = (EthernetDevice) d;
            if(dbDev.getMacAddress() == null)
                return null; //can't match?
            for(ControlDevice cd : devices){
                if(cd instanceof TcpControlDevice && cd.isAvailable()){
                    TcpControlDevice controlDevice = (TcpControlDevice) cd;
                    if(dbDev.getMacAddress().equals(controlDevice.getMacAddress()))
                        return cd;
                }
            }
        }else if(d.isCapable(Ability.FTDI_DEVICE)){
            for(ControlDevice cd : devices){
                if(cd instanceof RAHHDevice && cd.isAvailable()){
                    return cd;
                }
            }
            
        } 
        return null;
    }
    
    public List<RActionAk> areYouThere(Device d) 
     throws ControlDeviceException{
        //TODO: change to incoming device
        ControlDevice cd = getCapableConnectedDevice(ControlDeviceAbility.CAN_BUS);
        if(cd == null){
            throw new ControlDeviceException(BUNDLE.getString("NOT CONNECTED TO WIRED COMMUNICATION DEVICE"));
        }
        ControlDeviceWired controlDeviceWired = (ControlDeviceWired)cd;
        
        if(d.getRoom() == null || d.getChannel() == null)
            throw new ControlDeviceException(BUNDLE.getString("ROOM OR CHANNEL NOT SET"));
        if(d.isCapable(Ability.WIRED)){
            List<RActionAk> list = controlDeviceWired.areYouThere(d.getRoom(), d.getChannel());
            if(list == null)
                return null;
            // A single acknowledgement is handed to a DeviceVersionType so it can record it; a
            // list of several is returned unchanged.
            if(list.size() == 1 && d instanceof DeviceVersionType){//TODO there could be multiple devices, don't do this on join bus command
                ((DeviceVersionType)d).receiveCanAcknowlege(list.get(0));
            }
            return list;
        }else
            throw new ControlDeviceException(BUNDLE.getString("DEVICE IS NOT WIRED"));
    
    }
    
    /**
     * Time of the last prompt for each ability; a null ability is stored and read as PRIMARY.
     */
    private final Map<ControlDeviceAbility, Long> lastAsked = new ConcurrentHashMap<>();
    private boolean isAskedTooRecent(ControlDeviceAbility option){
        if(option == null){
            option = ControlDeviceAbility.PRIMARY;
        }
        if(lastAsked.containsKey(option)){
            // Too recent means less than 4000 ms ago: a prompt stamped at t blocks until t+3999
            // and not at t+4000.
            long msecondsSinceAsked = System.currentTimeMillis() - lastAsked.get(option);
            return msecondsSinceAsked < 4000L;
        }else
            return false;
    }

    /**
     * this method should detect if we need to switch to another device for this transfer
     * @param selectedDevice
     * @return false if we are connected, or successfully reconnected after switching representation to hub
     */
    @Override
    public boolean notConnectedToDevice(Device selectedDevice){
        // A true result means not connected. Devices without CONTROL_DEVICE_TRANSFER always return
        // true. A RAW_DATA stamp younger than 4000 ms also returns true; notConnected(RAW_DATA)
        // writes that stamp.
        if(!selectedDevice.isCapable(Ability.CONTROL_DEVICE_TRANSFER)){
            return true;//not really checking anything
        }
        if(isAskedTooRecent(ControlDeviceAbility.RAW_DATA)){
            return true;
        }
        
        ControlDevice existingDevice = findRealDevice(selectedDevice);
        
            CommsHelper helper = Lookup.getDefault().lookup(CommsHelper.class);
            if(helper == null){
                // Without a CommsHelper this calls the device's own connect, not this class's
                // connect, so other devices stay connected and the lookup is not updated.
                return existingDevice == null || !existingDevice.connect();
            }

            // The helper chooses the device. Null means not connected; the current primary means
            // connected with no reconnect; any other device goes through the full connect.
            ControlDevice result = helper.ensureConnected(existingDevice, _primaryDevice, selectedDevice);
            if(result == null)
                return true;
            if(result == _primaryDevice)
                return false;//don't bother reconnecting
            
            return !connect(result);
    }
    
    private void setLastAsked(ControlDeviceAbility option){
        if(option == null)
            option = ControlDeviceAbility.PRIMARY;
        lastAsked.put(option, System.currentTimeMillis());
    }
    
    @Override
    public boolean notConnected(ControlDeviceAbility ability){
        CommsHelper helper = Lookup.getDefault().lookup(CommsHelper.class);

        ControlDevice goodDevice = getCapableConnectedDevice(ability);
        // The fast path applies only to a non-null ability; notConnected(null) always goes through
        // the loop below.
        if(ability != null && goodDevice != null){
            // The wrong-house warning is shown at most once per ability every 4000 ms.
            if(helper != null && !isAskedTooRecent(ability)){
                setLastAsked(ability);
                helper.warnWrongHouse(_primaryDevice);//TODO: test if this one is from the correct house? is house info easily accessible?
            }
            return false;
        }
            
        ControlDevice cd = null;

        List<ControlDevice> suitableDevices = new ArrayList<>();

        // Runs at most twice. On a first empty pass the ability is stamped and discovery runs if
        // the helper agrees. A second empty pass then finds the stamp too recent and returns true.
        while(true) {
            if( devices != null){
                for(ControlDevice testDevice : devices){
                    if(testDevice.isAvailable()){
                        // A null ability accepts every available device, so any connected one ends
                        // the search with false.
                        if(ability == null || isCapable(testDevice, ability)){
                            if(testDevice.isConnected()){
                                return false; //connected to a capable device
                            }
                            suitableDevices.add(testDevice);
                        }
                    }
                }
            }
            if( devices == null || suitableDevices.isEmpty()){
                //no devices found, old or new or otherwise
                //check if there is something new, ask first
                if(!isAskedTooRecent(ability)){
                    setLastAsked(ability);
                    if(helper == null || !helper.nothingFoundAskRefresh())
                        return true;//failed to give an override to refresh the situation
                }else{
                    return true;//give it up for now
                }
                findControlDevices();
            }else{//found something to connect to
                break;
            }
        }
        
        // When a primary device exists but is not among the suitable devices and is not connected,
        // it is connected first; through connect this disconnects any other device. If the primary
        // is unavailable afterwards, the method warns and returns true.
        if(_primaryDevice != null && !suitableDevices.isEmpty()){ //lower priority if we have not been mentioned on the list
            if(!suitableDevices.contains(_primaryDevice) && !_primaryDevice.isConnected()){
                connect(_primaryDevice);
                if(!_primaryDevice.isAvailable()){
                    if(helper != null && !isAskedTooRecent(ability)){
                        setLastAsked(ability);
                        helper.warnCommunicationLost();
                    }
                    return true;
                }
            }            
        }
        
        if(suitableDevices.isEmpty())           
            return false;                
        
        // The helper lets the user choose, at most once every 4000 ms; without a helper the first
        // suitable device is taken automatically.
        if(helper != null){
            if(isAskedTooRecent(ability))
                return true;
            setLastAsked(ability);
            cd = helper.askConnect(suitableDevices);
        }else
            cd = suitableDevices.get(0);
        
        if(cd != null){
            // Before a PRIMARY-capable choice is connected, the current primary is disconnected,
            // which also clears _primaryDevice.
            if(_primaryDevice != null && cd.isCapable(ControlDeviceAbility.PRIMARY) && getPrimaryDevice() != null)
                disconnect(getPrimaryDevice()); //for possible re-initialisation
            
            if(!connect(cd))
                return true;
            // connect already sets PRIMARY-capable devices as primary, so this call repeats that
            // assignment.
            if(cd.isCapable(ControlDeviceAbility.PRIMARY))
                setPrimaryDevice(cd);
            return false;
        }
        return true;        
    }
        
    public void findBridgeControlDevice(List<ControlDevice> devices) throws IOException {
        // Runs UDP discovery into the caller's list with both flags true.
        UDPDiscover.find(devices,true, true);
    }

    
    public void checkControlDevice(ControlDevice device) {
        UDPDiscover.checkControlDevice(device,true);
    }
    
    /**
     * notConnected may prompt, discover or switch devices before anything is sent. A false result
     * means the send failed, the device was unreachable, or an IOException was printed.
     */
    public boolean sendCommand(int room, int channel, int cmd){
        if(notConnected(ControlDeviceAbility.SEND_COMMAND))
            return false;
        ControlDeviceCommands cd = getConnectedCommandsDevice();
        try {
            return cd.sendCommand(room, channel, cmd);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        return false;
    }
    
    public boolean sendScene(int room, int channel, int scene){        
        if(notConnected(ControlDeviceAbility.SEND_COMMAND))
            return false;
        ControlDeviceCommands cd = getConnectedCommandsDevice();
        try {
            return cd.sendScene(room, channel, scene);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        return false;
    }
    
    public boolean sendLevel(int room, int channel, int level, Integer rate){
        if(notConnected(ControlDeviceAbility.SEND_COMMAND))
            return false;
        ControlDeviceCommands cd = getConnectedCommandsDevice();
        try {
            // A rate of null, 0 or 1 sends a plain level. Any other rate goes as sub-command 52
            // with the rate before the level; for example, rate 5 and level 100 give
            // sendSubCommand(room, channel, 52, 5, 100).
            if(rate == null || rate == 0 || rate == 1){
                return cd.sendLevel(room, channel, level);
            }            
            return cd.sendSubCommand(room, channel, 52, rate, level);            
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        return false;
    }

    /**
     * Resets each target once after a 250 ms pause. A Device without DIN_BUS_WIRED that has a
     * parent is reset through its parent, so two channels of one parent produce a single reset.
     * The CONTROL_DEVICE_TRANSFER test uses the original item, not the resolved target.
     */
    public void restartDevice(List<? extends RoomChannel> roomChannels) throws IOException{
        // Takes the connected commands device directly, with no notConnected check first.
        ControlDeviceCommands controlDevice = getConnectedCommandsDevice();
        try {
            Thread.sleep(250);
        } catch (InterruptedException ex) {
            Exceptions.printStackTrace(ex);
        } 
        ArrayList<RoomChannel> alreadyReset = new ArrayList<>();
        for(RoomChannel roomChannel : roomChannels){
            RoomChannel resetTarget;
            if(roomChannel instanceof Device && !((Device)roomChannel).isCapable(Ability.DIN_BUS_WIRED) && ((Device)roomChannel).getParentDevice() != null){
                resetTarget = ((Device)roomChannel).getParentDevice();
            }else{
                resetTarget = roomChannel;
            }
            if(alreadyReset.contains(resetTarget))
                continue;
            else
                alreadyReset.add(resetTarget);
            
            if(roomChannel instanceof Device && ((Device)roomChannel).isCapable(Ability.CONTROL_DEVICE_TRANSFER)){
                // Devices with CONTROL_DEVICE_TRANSFER are reset by sending a string to the
                // connected PRIMARY device, which must implement StringDevice; all others get a
                // sub-command addressed to the target's room and channel.
                StringDevice bridge = (StringDevice) getCapableConnectedDevice(ControlDeviceAbility.PRIMARY);
                bridge.sendString("RESET 170");
            }else{
                controlDevice.sendSubCommand(resetTarget.getRoom(), resetTarget.getChannel(), 244, -86, 85);
            }
        }
    }
    
    public DeviceStatus getDeviceOnline(Device dev)
            throws IOException{
        // UNKNOWN is published first so the device shows a pending state while the check runs.
        // Each branch below then publishes its own result.
        DeviceStatus ds = new DeviceStatus();
        ds.setStatus(DeviceStatusType.UNKNOWN);
        dev.updateDeviceStatus(ds);
        // The NFC path covers NFC devices without WIRED and assigned NfcAdopters that have no
        // channel.
        if((dev.isCapable(Ability.NFC) && dev.isCapable(Ability.WIRED) == false) ||
                (dev instanceof NfcAdopter && ((NfcAdopter)dev).isAssigned() && dev.getChannel() == null)){
            return publishDeviceStatus(dev, getOnlineNfc(dev));
        }else if(dev.isCapable(Ability.CONTROL_DEVICE_TRANSFER)){
            ControlDevice controlDevice = getControlDeviceForOnline(dev);
                    
            ds = new DeviceStatus();
            // A CONTROL_DEVICE_TRANSFER device is online exactly when its chosen control device is
            // connected. The version comes from that control device, and its IOException
            // propagates to the caller.
            if(controlDevice != null && controlDevice.isConnected()){
                ds.setStatusMessage(BUNDLE.getString("DIRECTLY CONNECTED"));
                ds.setStatus(DeviceStatusType.ONLINE);
                ds.setVersion(controlDevice.getCommsVersion());
                ds.setType(CAN.getType(dev));
                return publishDeviceStatus(dev, ds);
            }else{
                ds.setStatusMessage(BUNDLE.getString("NOT CONNECTED"));
                ds.setStatus(DeviceStatusType.OFFLINE);
                ds.setVersion(null);
                return publishDeviceStatus(dev, ds);
            }
        }else if(dev.isCapable(Ability.WIRED)){        
            return publishDeviceStatus(dev, getOnlineCan(dev));
        }else{
            ds = new DeviceStatus();
            ds.setStatus(DeviceStatusType.UNKNOWN);
            ds.setStatusMessage(BUNDLE.getString("UNKNOWN"));
            ds.setVersion(null);
            return publishDeviceStatus(dev, ds);
        }        
    }

    /**
     * Pushes the status to the device and returns the same object, so each branch can publish and
     * return in one step.
     */
    private DeviceStatus publishDeviceStatus(Device dev, DeviceStatus status){
        dev.updateDeviceStatus(status);
        return status;
    }
    private DeviceStatus getOnlineNfc(Device dev)
    {
        // With a hub as primary, the hub's NFC information decides the status: an HTTP error gives
        // UNKNOWN with "COMMS ERROR", no information gives OFFLINE, and anything else is converted
        // by the adapter.
        HubControlDeviceImpl hub = getWebsocketDevice();
        if(hub != null){   
            NfcInfo nfcInfo;
            try {
                nfcInfo = hub.fetchNfc();
            } catch (HubHttpException ex) {
                Exceptions.printStackTrace(ex);
                DeviceStatus ds = new DeviceStatus();
                ds.setStatus(DeviceStatusType.UNKNOWN);
                ds.setStatusMessage(BUNDLE.getString("COMMS ERROR"));
                return ds;
            }
            
            if(nfcInfo == null)
            {
                DeviceStatus ds = new DeviceStatus();
                ds.setStatusMessage(BUNDLE.getString("NOT FOUND"));
                ds.setStatus(DeviceStatusType.OFFLINE);
                return ds;
            }
            return NfcInfoToDeviceStatusAdapter.fromNfcInfo(nfcInfo);
        }

        DeviceStatus ds = new DeviceStatus();
        ds.setStatus(DeviceStatusType.UNKNOWN);
        ControlDeviceNfc nfcComms = getConnectedNfcDevice();
        if(nfcComms != null)
        {
            
            // Without a hub, a connected NFC device and a last read uid are both needed. With no
            // uid the device is reported OFFLINE; with no NFC device the result stays UNKNOWN with
            // "NO NFC COMMS.".
            if( RacomNfc.lastUid == null){
                ds.setStatusMessage(BUNDLE.getString("NOT FOUND"));
                ds.setStatus(DeviceStatusType.OFFLINE);
                return ds;
            }else
            {
                try {
                    // A failed checkNFC gives OFFLINE with the exception's message.
                    nfcComms.checkNFC(dev);
                } catch (TransferFailException ex) {
                    ds.setStatus(DeviceStatusType.OFFLINE);
                    ds.setStatusMessage(ex.getMessage());
                    return ds;
                }

                byte[] readEEProm;
                try {
                    // Reads with arguments 32 and 32 and a fresh cancel flag that nothing else can
                    // set. A read failure or a null result leaves the status UNKNOWN with a
                    // message.
                    readEEProm = nfcComms.readNfcEeprom(32, 32, new AtomicBoolean(false));

                } catch (TransferFailException ex) {
                    ds.setStatusMessage(ex.getMessage());
                    return ds;
                }

                if(readEEProm == null){
                    ds.setStatusMessage(BUNDLE.getString("READ NFC FAIL"));
                    return ds;
                }else{
                    NfcDeviceInfo info = new NfcDeviceInfo();
                    info.setData(readEEProm);
                    return getOnlineNfc(dev, info);
                }
            }
        }
        ds.setStatusMessage(BUNDLE.getString("NO NFC COMMS."));
        return ds;
    } 
    public DeviceStatus getOnlineNfc(Device dev, NfcDeviceInfo info)
    {
        DeviceStatus ds = new DeviceStatus();
        ds.setStatus(DeviceStatusType.UNKNOWN);
        // Each version part is masked to its low 8 bits before the cast, so 258 becomes 2.
        ds.setVersion(new byte[]{
            (byte)(info.getVersionMaj() & 0xFF),
            (byte)(info.getVersionMin() & 0xFF),
            (byte)(info.getVersionRev() & 0xFF),
        });
        ds.setType(CAN.translateType(info.getDeviceType(), info.getDeviceSubType()));
        int idt = info.getDeviceType();
        int idst = info.getDeviceSubType();
        // A type and subtype of 0xFF and 0xFF are reported as a corrupted device with UNKNOWN
        // status.
        if(idt == 0xFF && idst == 0xFF)
        {
            ds.setStatusMessage(BUNDLE.getString("CORRUPTED DEVICE"));
            return ds;
        }                 
        String translateType = CAN.translateTypeString(idt, idst);
        // Only a matching type is ONLINE; for version 2, 1, 7 the message reads "Detected Version
        // 2.1.7". A mismatch stays UNKNOWN with the translated type in the message.
        if(dev.isType(translateType))
        {
            ds.setStatus(DeviceStatusType.ONLINE);
            ds.setStatusMessage("Detected Version " + info.getVersionMaj()+ "." + info.getVersionMin()+ "." +info.getVersionRev());
            dev.updateDeviceStatus(ds);//publish
            return ds;
        }
        else
        {
            ds.setStatusMessage("Wrong Type " + translateType);
            return ds;
        }
    }
    /**
     * Uses areYouThere, which finds its own wired device. Answers map to status this way: none
     * gives OFFLINE, more than one gives CONFLICT, and one gives ONLINE or CONFLICT depending on
     * its type. Without a wired device the status stays UNKNOWN.
     */
    private DeviceStatus getOnlineCan(Device dev){
        DeviceStatus ds = new DeviceStatus();
        ds.setStatus(DeviceStatusType.UNKNOWN);
        ControlDeviceWired canComms = getConnectedWiredDevice();
        if(canComms != null){
            List<RActionAk> cas = null;
            try {
                cas = areYouThere(dev);                
            } catch (ControlDeviceException ex) {
                  System.err.println(ex);
                  // A cause with a message sets the status text. Hub errors are unwrapped through
                  // ProcessingException down to an IOException to find the most specific message,
                  // and any other cause's message is used directly.
                  if(ex.getCause() != null && ex.getCause().getMessage() != null)
                  {
                      ds.setStatus(DeviceStatusType.UNKNOWN);
                      if(ex.getCause() instanceof HubHttpException){
                          HubHttpException hubException = (HubHttpException) ex.getCause();
                          if(hubException.getCause() instanceof ProcessingException){
                              //the client's ProcessingException wraps the underlying cause
                              ProcessingException jaxException = (ProcessingException) hubException.getCause();
                              if (jaxException.getCause() instanceof IOException){
                                  IOException ioException = (IOException) jaxException.getCause();
                                  ds.setStatusMessage(BUNDLE.getString("COMMS ERROR")+ ": " + ioException.getMessage());
                              }else
                                  ds.setStatusMessage(BUNDLE.getString("COMMS ERROR")+ ": " + jaxException.getMessage());
                          }else{
                            ds.setStatusMessage(hubException.getMessage());
                          }
                      }else{
                          ds.setStatusMessage(ex.getCause().getMessage());
                      }
                  } else if(ex.getCause() instanceof CanBusyException){
                      ds.setStatus(DeviceStatusType.UNKNOWN);
                      ds.setStatusMessage(BUNDLE.getString(ex.getMessage()));
                  }else{
                      // Exceptions thrown by areYouThere itself have no cause and end up here as
                      // "COMMS ERROR".
                      ds.setStatusMessage(BUNDLE.getString("COMMS ERROR"));
                  }
                 return ds;                      
            }
            int size = 0;
            if(cas != null)
                    size = cas.size();
            if(cas == null || size == 0){
                ds.setStatusMessage(BUNDLE.getString("NOT FOUND"));
                ds.setStatus(DeviceStatusType.OFFLINE);
                dev.statusUpdated(ds);
                return ds;
            }else if(size > 1){
                // For example, three answers give "Found Multiple: 3" with CONFLICT status.
                ds.setStatusMessage("Found Multiple: " + size);
                ds.setStatus(DeviceStatusType.CONFLICT);
                dev.statusUpdated(ds);
                return ds;
            }
            
                RActionAk ca = cas.get(0);
                CanType deviceType = CAN.translateType(ca.getDevType(), ca.getDevSubType());
                ds.setType(deviceType);
                if(dev.isType(deviceType.toString())){
                    byte [] version = ca.getVersion();
                    // For version bytes 1, 2, 3 the message reads "Online: Version 1.2.3". The
                    // version array must hold at least three bytes.
                    ds.setStatusMessage("Online: Version " + version[0] + "." + version[1] + "." + version[2]);
                    ds.setStatus(DeviceStatusType.ONLINE);
                    ds.setVersion(version);
                }else{
                    ds.setStatusMessage(deviceType.name());//wrong device found
                    ds.setStatus(DeviceStatusType.CONFLICT);
                }
                dev.statusUpdated(ds);
            
        }else{
            ds.setStatusMessage(BUNDLE.getString("NO COMMS TO CHECK"));
        }
        return ds;
    }
    
    /**
     * Only a ControlDeviceImpl primary receives the house numbers; any other primary or none means
     * nothing happens.
     */
    public void updateHouseNumber(Integer house, Integer extendedHouse){
        ControlDevice cd =getPrimaryDevice();
        if(cd == null)
            return;
        if(cd instanceof ControlDeviceImpl)
            ((ControlDeviceImpl)cd).setHouseID(house, extendedHouse);
    }
    
    public String getCurrentNfcId()
    throws IOException{        
        // Throws IOException when no NFC device is connected; the cast relies on isCapable's
        // interface check.
        ControlDevice d = getCapableConnectedDevice(ControlDeviceAbility.SEND_NFC);
        if(d == null)
            throw new IOException(BUNDLE.getString("NO NFC CONTROL DEVICE"));
        ControlDeviceNfc nfcCD = (ControlDeviceNfc) d;
        return nfcCD.getCurrentUid();
    }

    
    public List<AudioDiscover> discoverSonosDevices()
    throws IOException{
        return SonosDiscover.findSonosDevices();
    
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public List<InetAddress> getCustomBridges()
    {
        return CUSTOM_BRIDGES;
    }
    
    /**
     * Shared counter that gives each custom bridge a distinct MAC string: FAKE1, FAKE2 and so on.
     */
    private static final AtomicLong MAC_VAL = new AtomicLong(1L);
    /**
     * Null and duplicate addresses are ignored, using InetAddress equality. The address list is
     * static, but the new device is added only to this instance's devices.
     */
    public void addCustomBridge(Inet4Address bridgeIP) {
    	if(bridgeIP == null)
    		return;
    	if(CUSTOM_BRIDGES.contains(bridgeIP))
    		return;
        CUSTOM_BRIDGES.add(bridgeIP);
        CustomBridgeControlDevice dev = new CustomBridgeControlDevice();
        dev.setAddress(bridgeIP);
        dev.setDeviceName(bridgeIP.getHostAddress());
        dev.setDeviceType(BUNDLE.getString("CUSTOM BRIDGE"));
        dev.setMacAddress("FAKE"+MAC_VAL.getAndAdd(1L));
        devices.add(dev);
    }
    public void sendRgb(int roomId, int channelId, RgbColor color) throws IOException
    {
        // Returns silently when no commands device can be connected. CanToRacom turns the action
        // into three ints, sent as sub-command and two arguments.
        if (notConnected(ControlDeviceAbility.SEND_COMMAND)) {
            return;
        }
        RActionSetRgb rgbAction = new RActionSetRgb();
        rgbAction.setActRoom(roomId);
        rgbAction.setActChannel(channelId);
        rgbAction.setRgb(color);
        int[] process = CanToRacom.process(rgbAction );
        ControlDeviceCommands connectedCommandsDevice = getConnectedCommandsDevice();
        // A BridgeControlDevice is rejected with IOException after the conversion and before
        // anything is sent.
        if (connectedCommandsDevice instanceof BridgeControlDevice) {
            throw new IOException("Control device does not support RGB commands");
        }
        connectedCommandsDevice.sendSubCommand(roomId, channelId, process[0], process[1], process[2]);
    }

    public void sendColorTemperature(int roomId, int channelId, int kelvinValue) throws IOException
    {
        // Same flow as sendRgb with a Kelvin value; the bridge check below also rejects
        // BridgeControlDevice.
        if (notConnected(ControlDeviceAbility.SEND_COMMAND)) {
            return;
        }
        RActionSetColortemp ctAction = new RActionSetColortemp();
        ctAction.setActRoom(roomId);
        ctAction.setActChannel(channelId);
        ctAction.setKelvin(kelvinValue);
        int[] process = CanToRacom.process(ctAction );
        ControlDeviceCommands connectedCommandsDevice = getConnectedCommandsDevice();
        if (connectedCommandsDevice instanceof BridgeControlDevice) {
            throw new IOException("Control device does not support CT commands");
        }
        connectedCommandsDevice.sendSubCommand(roomId, channelId, process[0], process[1], process[2]);
    }
    
    public void openUdp() {
        // Opens the UDP log before ensuring the active socket.
        UDPDevice.openUdpLog();
        UDPDevice.ensureActiveSocketSilent();
    }

    /**
     * Empties the bridge addresses, disconnects connected devices and clears the list;
     * _primaryDevice and the lookup content are left as they are.
     */
    public void clearCommsDevices() {
        CUSTOM_BRIDGES.clear();
        for(ControlDevice device:devices)
        {
            if(device.isConnected())
                device.disconnect();
        }
        devices.clear();
        
    }
    
}
