/*
 * Connects the application to a hub over HTTP and a websocket, and carries bus commands, EEPROM
 * transfers and NFC firmware upgrades through the hub's web services. connectCore builds the HTTP
 * service from the stored address, opens an output window and reads root and settings info. It
 * then starts the websocket and fetches the device list and current NFC state. Every send and
 * transfer method wraps the _hubWebService that connectCore stored, so connectCore must succeed
 * before they are used. Websocket messages go to handlers that publish NFC, setup and progress
 * events, and the address helpers prefer an IPv4 form of an IPv6 address when one can be derived
 * or resolved.
 */
package com.dradelio.racom;

import com.dradelio.action.CanAcknowledgeRoomChannel;
import com.dradelio.action.RAction;
import com.dradelio.action.RActionAk;
import com.dradelio.action.RActionLevel;
import com.dradelio.action.RActionReplyData;
import com.dradelio.action.RActionScene;
import com.dradelio.action.RacomToCan;
import com.dradelio.nfc.RacomNfc;
import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.CanType;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.ControlDeviceException;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.HubControlDevice;
import com.dradelio.raapi.HubControlDeviceInfo;
import com.dradelio.raapi.NfcAdopter;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.RaOutWindowCallback;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.Room;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.VersionType;
import com.dradelio.raapi.enums.HubProgressMessageType;
import com.dradelio.raapi.models.CanPayload;
import com.dradelio.raapi.models.HubTransferDetailsDownload;
import com.dradelio.raapi.models.HubTransferDetailsUpload;
import com.dradelio.raapi.models.HubTransferResult;
import com.dradelio.raapi.models.NfcFoundDevice;
import com.dradelio.raapi.models.NfcInfo;
import com.dradelio.raapi.models.NfcLostDevice;
import com.dradelio.raapi.models.RootInfo;
import com.dradelio.racom.http.HubWebService;
import com.dradelio.racom.http.HubWebServiceCan;
import com.dradelio.racom.http.HubWebServiceComMemoryTransfer;
import com.dradelio.racom.http.HubWebServiceNfc;
import com.dradelio.racom.http.HubWebServiceRasoftDevice;
import com.dradelio.racom.http.HubWebServiceRooms;
import com.dradelio.racom.http.HubWebServiceRoot;
import com.dradelio.racom.http.HubWebServiceSettings;
import com.dradelio.racom.http.dto.RasoftDeviceGetDto;
import com.dradelio.racom.http.dto.RasoftDeviceUpdateDto;
import com.dradelio.racom.http.websocket.HubWebsocketClient;
import com.dradelio.racom.http.websocket.models.HubWsMessage;
import com.dradelio.racom.http.websocket.models.HubWsPayload;
import com.dradelio.racom.http.websocket.models.HubWsPayloadConnected;
import com.dradelio.racom.http.websocket.models.HubWsPayloadNfc;
import com.dradelio.racom.http.websocket.models.HubWsPayloadProgress;
import com.dradelio.racom.http.websocket.models.HubWsPayloadRAction;
import com.dradelio.racom.http.websocket.models.HubWsPayloadSetupEntered;
import com.dradelio.rasoft.RacomDeviceChange;
import com.dradelio.rasoft.exceptions.HubHttp401Exception;
import com.dradelio.rasoft.exceptions.HubHttpException;
import com.dradelio.util.Versions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.java_websocket.handshake.ServerHandshake;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubControlDeviceImpl extends ControlDeviceImpl implements HubControlDevice, ControlDeviceWired, ControlDeviceNfc, ControlDeviceInternalTransfer {

    /**
     * The logger is keyed to the HubControlDevice interface rather than this class, so its lines
     * appear under the interface name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HubControlDevice.class);
    /**
     * Appended to baseUrl to form the root of every HTTP service; WEBSOCKET_PATH is instead
     * appended to a bare host under the ws scheme.
     */
    public static final String BASE_API_PATH = "/api/v1";
    public static final String WEBSOCKET_PATH = "/websocket";
    /**
     * Null when no RAIOProvider is registered; handleRAction and the status-line hook then skip
     * status updates.
     */
    private RAIOProvider raioProvider;
    /**
     * Either the provider's "HUB" window or a RaInputOutputImpl fallback, chosen in connectCore;
     * websocket callbacks and setAddress write to it.
     */
    private RaInputOutput ioLog;
    /**
     * Assigned in connectCore only after createHubWebService returns a service, and shared by
     * every per-call service wrapper below.
     */
    private HubWebService _hubWebService;

    private boolean connectViaMyRako;

    private String baseUrl;
    /**
     * Source of both the HTTP base URL and the websocket URL; setAddress reconnects when it
     * changes during a connection.
     */
    private InetAddress address;
    private String discoveredName;
    private Integer hubDiscoveredVersion;
    private String macAddress;
    private Boolean active;
    private String description;
    private String name;
    /**
     * Replaced on each startWebsocket; onHubWsClose compares itself against this field to decide
     * whether to reconnect.
     */
    private HubWebsocketClient _websocketClient;
    private HubControlDeviceInfo _controlDeviceInfo;
    private RootInfo _rootInfo;
    /**
     * Static, so it applies to every hub instance; the "debug" console command sets it, and
     * createHubWebService reads it, so it takes effect on the next connect.
     */
    private static boolean debugHttp = false;

    @Override
    public boolean connectCore() {
        // A null result means address is null or could not be formatted into a host, and
        // connecting stops before any window is opened.
        HubWebService hubWebService = createHubWebService();
        if (hubWebService == null) {
            LOG.error("HUB connect with address null");
            return false;
        }

        raioProvider = Lookup.getDefault().lookup(RAIOProvider.class);
        if (raioProvider != null) {
            // Opens the "HUB" output tab if it is closed and attaches a callback so that text
            // typed there reaches handleUserInput.
            ioLog = raioProvider.getIO("HUB", false);
            raioProvider.openIfClosed("HUB", ioLog);
            RaOutWindowCallback callback = new RaOutWindowCallback() {
                @Override
                public void userEnteredText(String answer) {
                    handleUserInput(answer);
                }
            };
            raioProvider.runOutputWindow(ioLog, callback);
        } else {
            ioLog = new RaInputOutputImpl();
        }
        // Stored only after creation succeeds, so the calls below and all later sends use this
        // service.
        _hubWebService = hubWebService;
        ioLog.getOut().println("Connecting: " + baseUrl);


        // Root info is read first because an empty version means the endpoint is not a usable hub;
        // settings are then read into device info, and any failure stops the service and reports
        // false.
        try {
            updateRootInfoInternal();
            String version = _rootInfo.getVersion();
            if (version == null || version.isEmpty()) {
                LOG.error("HUB version error");
                _hubWebService.stop();
                return false;
            }
            updateDeviceInfoInternal();
        } catch (HubHttp401Exception ex) {
            // A 401 reply gets a hint about the hub's web password instead of a stack trace.
            ioLog.getErr().println("Unauthorized: Please visit Configuration->Security & Privacy->Web password");
            _hubWebService.stop();
            return false;
        } catch (HubHttpException | RuntimeException ex) {
            LOG.error("Failed to connect to hub", ex);
            _hubWebService.stop();
            return false;
        }

        // The websocket starts only after the HTTP checks pass; connectCore does not wait for it
        // to succeed before returning true.
        startWebsocket();
        // The device list and NFC state are fetched best-effort: any exception here is only logged
        // and connecting still succeeds.
        try {
            fetchHubRasoftDevices();

            // A null NfcInfo means no tag is present, so no found event is published.
            NfcInfo nfcInfo = fetchNfc();
            if (nfcInfo != null) {
                handleNfc(nfcInfo);
            }
        } catch (Exception ex) {
            LOG.info("fetchHubRasoftDevices", ex);
        }
        return true;
    }

    /**
     * Requires a prior connectCore to have set _hubWebService; clearing the websocket field makes
     * the closing client see it has been replaced, so onHubWsClose does not reconnect.
     */
    @Override
    public boolean disconnectCore() {
        _hubWebService.stop();
        if (_websocketClient != null) {
            _websocketClient.close();
            _websocketClient = null;
        }
        return true;
    }

    @Override
    public boolean sendScene(int room, int channel, int scene) throws IOException {
        // Both sendScene and sendLevel build a one-purpose RAction and let sendRAction stamp the
        // room and channel onto it.
        RActionScene sceneCommand = new RActionScene();
        sceneCommand.setSceneNumber(scene);
        return sendRAction(room, channel, sceneCommand);
    }

    @Override
    public boolean sendLevel(int room, int channel, int level) throws IOException {
        RActionLevel levelCommand = new RActionLevel();
        levelCommand.setLevel(level);
        return sendRAction(room, channel, levelCommand);
    }

    /**
     * Splits the message into instruction and data, e.g. {0x2C, 1, 2} becomes instruction 0x2C
     * with data {1, 2}; an empty array throws ArrayIndexOutOfBoundsException at data[0], and more
     * than 8 bytes fails the 7-byte data limit in sendCommand.
     */
    @Override
    public boolean sendMessage(int room, int channel, final byte data[]) throws IOException {
        // The byte is sign-extended into an int here, e.g. 0xF0 becomes -16, and the & 0xFF mask
        // in sendCommand restores it to 0xF0.
        int data0 = data[0];
        byte dataRemaining[] = new byte[data.length - 1];
        System.arraycopy(data, 1, dataRemaining, 0, dataRemaining.length);
        return sendCommand(room, channel, data0, dataRemaining);
    }

    @Override
    public boolean sendCommand(int room, int channel, int instruction) throws IOException {
        // An empty data array produces a one-byte payload holding only the instruction.
        return sendCommand(room, channel, instruction, new byte[0]);
    }

    @Override
    public boolean sendSubCommand(int room, int channel, int subcommand, int data1, int data2) throws IOException {
        // RacomToCan turns the sub-command and its two data values into an RAction, which is then
        // sent like any other action.
        RAction rAction = RacomToCan.convert(room, channel, subcommand, data1, data2, false);
        return sendRAction(room, channel, rAction);
    }

    /**
     * Packs the instruction and up to 7 data bytes into a payload of at most 8 bytes; a longer
     * data array is rejected with IOException before any request is made.
     */
    @Override
    public boolean sendCommand(int room, int channel, int instruction, byte[] data) throws IOException {
        if (data.length > 7) {
            throw new IOException("Exceeded sendCommand data length");
        }

        CanPayload payload = new CanPayload();
        payload.setRoom(room);
        payload.setChannel(channel);

        byte[] payloadData = new byte[data.length + 1];
        // Keeps only the low 8 bits, e.g. instruction 0x1FF is sent as 0xFF and -1 is sent as
        // 0xFF.
        payloadData[0] = (byte) (instruction & 0xFF);
        System.arraycopy(data, 0, payloadData, 1, data.length);

        payload.setPayload(payloadData);
        // A fresh service wrapper is built per call around the shared HTTP service, and
        // HubHttpException is rewrapped because the interface only declares IOException.
        HubWebServiceCan canService = new HubWebServiceCan(_hubWebService);
        try {
            return canService.send(payload);
        } catch (HubHttpException ex) {
            throw new IOException("Send failed", ex);
        }
    }

    @Override
    public boolean sendRAction(int room, int channel, RAction action) throws IOException {
        // Stamps the target onto the action before its payload is read, so the action and the
        // CanPayload carry the same room and channel.
        action.setActRoom(room);
        action.setActChannel(channel);
        CanPayload payload = new CanPayload();
        payload.setRoom(room);
        payload.setChannel(channel);
        payload.setPayload(action.getPayload());
        HubWebServiceCan canService = new HubWebServiceCan(_hubWebService);
        try {
            return canService.send(payload);
        } catch (HubHttpException ex) {
            throw new IOException("Send failed", ex);
        }
    }

    @Override
    public List<RActionAk> areYouThere(int room, int channel) throws ControlDeviceException {
        // The hub performs the query and returns the acknowledgements it collected; HTTP failures
        // become ControlDeviceException.
        HubWebServiceCan canService = new HubWebServiceCan(_hubWebService);
        try {
            return canService.areYouThere(room, channel);
        } catch (HubHttpException ex) {
            throw new ControlDeviceException(ex);
        }
    }

    public List<CanAcknowledgeRoomChannel> performDiscovery(boolean fastScan, AtomicBoolean cancelled) throws ControlDeviceException {
        // The whole scan runs on the hub in one request, with fastScan passed through as given.
        HubWebServiceCan canService = new HubWebServiceCan(_hubWebService);
        try {
            return canService.discover(fastScan);
        } catch (HubHttpException ex) {
            throw new ControlDeviceException(ex);
        }
    }

    @Override
    public RActionReplyData sendAndReceive(int room, int channel, RAction action, AtomicBoolean cancelled) throws IOException {
        // Unlike sendRAction, the action is not stamped with room and channel here; only the
        // CanPayload carries them, and the hub's reply data is returned.
        HubWebServiceCan canService = new HubWebServiceCan(_hubWebService);
        CanPayload payload = new CanPayload();
        payload.setRoom(room);
        payload.setChannel(channel);
        payload.setPayload(action.getPayload());
        try {
            return canService.sendAndReceive(payload);
        } catch (HubHttpException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Bridge firmware is rejected with UnsupportedOperationException; other bus device types are
     * upgraded by BinaryFirmareString using this device as its transport.
     */
    public void upgradeDevice(CanType type, File f, AtomicBoolean cancelled) throws IOException {
        BinaryFirmareString bf = new BinaryFirmareString(this);
        if (type == CanType.Bridge) {
            throw new UnsupportedOperationException("Not supported yet.");
        } else {
            bf.upgradeCan(type, f, cancelled);
        }
    }

    @Override
    public void putEEProm(int room, int channel, int address, EEPROMSource eepromSource, byte data[], int length, AtomicBoolean cancelled) throws TransferFailException {
        if (eepromSource == EEPROMSource.NFCInternal) {
            throw new TransferFailException(null, "Invalid EEPROMSource");
        }
        HubWebServiceComMemoryTransfer memoryTransferService = new HubWebServiceComMemoryTransfer(_hubWebService);
        HubTransferDetailsUpload uploadDetails = new HubTransferDetailsUpload();
        uploadDetails.setRoom(room);
        uploadDetails.setChannel(channel);
        uploadDetails.setAddress(address);
        uploadDetails.setEepromSource(eepromSource);
        uploadDetails.setUploadData(data);
        uploadDetails.setLength(length);
        uploadDetails.setTransferOption(TransferOption.WIRED);
        try {
            HubTransferResult uploadResult = memoryTransferService.uploadDevice(uploadDetails);
            if (!uploadResult.isSuccess()) {
                throw new TransferFailException(null, "Upload failed");
            }
        } catch (HubHttpException ex) {
            throw new TransferFailException(null, null, ex);
        }
    }

    @Override
    public byte[] readEEProm(int room, int channel, int address, EEPROMSource eepromSource, int length, AtomicBoolean cancelled) throws TransferFailException {
        if (eepromSource == EEPROMSource.NFCInternal) {
            throw new TransferFailException(null, "Invalid EEPROMSource");
        }
        HubWebServiceComMemoryTransfer memoryTransferService = new HubWebServiceComMemoryTransfer(_hubWebService);
        HubTransferDetailsDownload downloadDetails = new HubTransferDetailsDownload();
        downloadDetails.setRoom(room);
        downloadDetails.setChannel(channel);
        downloadDetails.setAddress(address);
        downloadDetails.setEepromSource(eepromSource);
        downloadDetails.setLength(length);
        downloadDetails.setTransferOption(TransferOption.WIRED);
        try {
            HubTransferResult downloadResult = memoryTransferService.downloadDevice(downloadDetails);
            if (!downloadResult.isSuccess()) {
                throw new TransferFailException(null, "Download failed");
            }
            return downloadResult.getResultData();
        } catch (HubHttpException ex) {
            throw new TransferFailException(null, null, ex);
        }
    }

    @Override
    public boolean uploadWirelessEEProm(int room, int channel, int address, byte[] data, AtomicBoolean cancelled) throws IOException {
        HubWebServiceComMemoryTransfer memoryTransferService = new HubWebServiceComMemoryTransfer(_hubWebService);
        HubTransferDetailsUpload uploadDetails = new HubTransferDetailsUpload();
        uploadDetails.setRoom(room);
        uploadDetails.setChannel(channel);
        uploadDetails.setAddress(address);
        uploadDetails.setEepromSource(EEPROMSource.Internal);
        uploadDetails.setUploadData(data);
        uploadDetails.setLength(data.length);
        uploadDetails.setTransferOption(TransferOption.WIRELESS);
        try {
            HubTransferResult uploadResult = memoryTransferService.uploadDevice(uploadDetails);
            return uploadResult.isSuccess();
        } catch (HubHttpException ex) {
            throw new IOException(null, ex);
        }
    }

    @Override
    public byte[] readCommsDeviceEEProm(int address, BridgeMemRecType bridgeMemType, int length, AtomicBoolean cancelled) throws IOException {
        HubWebServiceComMemoryTransfer memoryTransferService = new HubWebServiceComMemoryTransfer(_hubWebService);
        HubTransferDetailsDownload downloadDetails = new HubTransferDetailsDownload();
        downloadDetails.setRoom(1000);
        downloadDetails.setChannel(1);
        downloadDetails.setAddress(address);
        downloadDetails.setEepromSource(bridgeMemType.toEepromSource());
        downloadDetails.setLength(length);
        downloadDetails.setTransferOption(TransferOption.CONTROL);
        try {
            HubTransferResult downloadResult = memoryTransferService.downloadDevice(downloadDetails);
            if (!downloadResult.isSuccess()) {
                throw new IOException("Download failed");
            }

            return downloadResult.getResultData();
        } catch (HubHttpException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void putCommsDeviceEEProm(int address, BridgeMemRecType bridgeMemType, byte[] data, int length, boolean verify, AtomicBoolean cancelled) throws IOException {
        HubWebServiceComMemoryTransfer memoryTransferService = new HubWebServiceComMemoryTransfer(_hubWebService);
        HubTransferDetailsUpload uploadDetails = new HubTransferDetailsUpload();
        uploadDetails.setRoom(1000);
        uploadDetails.setChannel(1);
        uploadDetails.setAddress(address);
        uploadDetails.setEepromSource(bridgeMemType.toEepromSource());
        uploadDetails.setUploadData(data);
        uploadDetails.setLength(data.length);
        uploadDetails.setTransferOption(TransferOption.CONTROL);
        try {
            HubTransferResult uploadResult = memoryTransferService.uploadDevice(uploadDetails);
            if (!uploadResult.isSuccess()) {
                throw new IOException("Transfer failed");
            }
        } catch (HubHttpException ex) {
            throw new IOException(null, ex);
        }
    }

    @Override
    public int getReadSize() {
        // Both getReadSize and getWriteSize report 0x4000, that is 16384 bytes.
        return 0x4000;
    }

    @Override
    public int getWriteSize() {
        return 0x4000;

    }

    @Override
    public NfcAdopter checkNFC(Device d) throws TransferFailException {
        // NFC adoption checks are delegated to the static RacomNfc helper and do not use this
        // hub's connection.
        return RacomNfc.checkNFC(d);
    }

    @Override
    public boolean putNfcEeprom(int address, byte data[], int length, AtomicBoolean cancelled) throws TransferFailException {
        HubWebServiceComMemoryTransfer memoryTransferService = new HubWebServiceComMemoryTransfer(_hubWebService);
        HubTransferDetailsUpload uploadDetails = new HubTransferDetailsUpload();
        uploadDetails.setRoom(1000);
        uploadDetails.setChannel(1);
        uploadDetails.setAddress(address);
        uploadDetails.setEepromSource(EEPROMSource.NFCReal);
        uploadDetails.setUploadData(data);
        uploadDetails.setLength(data.length);
        uploadDetails.setTransferOption(TransferOption.NFC);
        try {
            HubTransferResult uploadResult = memoryTransferService.uploadDevice(uploadDetails);
            return uploadResult.isSuccess();
        } catch (HubHttpException ex) {
            throw new TransferFailException(null, null, ex);
        }
    }

    @Override
    public byte[] readNfcEeprom(int address, int length, AtomicBoolean cancelled) throws TransferFailException {
        // Reads NFC memory with the same fixed target and source as putNfcEeprom; HTTP errors
        // throw TransferFailException.
        HubWebServiceComMemoryTransfer memoryTransferService = new HubWebServiceComMemoryTransfer(_hubWebService);
        HubTransferDetailsDownload downloadDetails = new HubTransferDetailsDownload();
        downloadDetails.setRoom(1000);
        downloadDetails.setChannel(1);
        downloadDetails.setAddress(address);
        downloadDetails.setEepromSource(EEPROMSource.NFCReal);
        downloadDetails.setLength(length);
        downloadDetails.setTransferOption(TransferOption.NFC);
        // An unsuccessful download gives null.
        try {
            HubTransferResult downloadResult = memoryTransferService.downloadDevice(downloadDetails);
            if (!downloadResult.isSuccess()) {
                return null;
            }
            return downloadResult.getResultData();
        } catch (HubHttpException ex) {
            throw new TransferFailException(null, null, ex);
        }
    }

    /**
     * Static, so it is shared by every hub instance; it is set as soon as an NFC upgrade begins.
     */
    private static final AtomicBoolean UPGRADING_NFC = new AtomicBoolean();

    /**
     * Adapts EasyUpgrade's callbacks to this hub's NFC reads and writes and runs upgrade with
     * wired set to false; any IOException, including a bad file header, is rethrown as
     * TransferFailException.
     */
    public void upgradeNfcDevice(File f, boolean skipVerify, AtomicBoolean cancelled) throws TransferFailException, IOException {
        UPGRADING_NFC.set(true);
        EasyUpgrade upgrader = new EasyUpgrade() {
            @Override
            public void putEeprom(int address, byte[] data, int length, boolean increaseProgress, AtomicBoolean cancelled) throws TransferFailException {
                // A false result from putNfcEeprom is turned into an exception so the upgrade
                // stops instead of going on after a failed write.
                if (!HubControlDeviceImpl.this.putNfcEeprom(address, data, length, cancelled)) {
                    throw new TransferFailException(null, "Put NFC EEprom Fail");
                }
            }

            @Override
            public byte[] readEEProm(int address, int length, AtomicBoolean cancelled) throws TransferFailException {
                // A failed read reaches the upgrader as null, as readNfcEeprom returns.
                return HubControlDeviceImpl.this.readNfcEeprom(address, length, cancelled);
            }

            @Override
            public void progressMessage(String value) {
                // Progress text is forwarded only when a progress monitor is set on this device.
                if (HubControlDeviceImpl.this.progress != null) {
                    HubControlDeviceImpl.this.progress.progress(value);
                }
            }

            @Override
            public void complete(boolean success) {

            }

            @Override
            public void restartDevice() {

            }

            @Override
            public void delay(long time) {
                // An interrupt only prints a message; the delay ends early and the upgrade
                // continues.
                try {
                    Thread.sleep(time);
                } catch (InterruptedException ex) {
                    System.err.println("Delay failed");
                }
            }
        };
        try {
            upgrade(f, skipVerify, false, cancelled, upgrader);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new TransferFailException(null, "Upgrade Fail", ex);
        }
    }

    /**
     * Static lock that serializes firmware upgrades across all hub instances for the whole run of
     * easyUpgrade.
     */
    private static final ReentrantLock lockReaders = new ReentrantLock();

    /**
     * Checks that the file starts with "##" and then rewinds, so easyUpgrade reads the whole file
     * including that header; a file starting "#1", or an empty one where read returns -1, is
     * rejected.
     */
    private void upgrade(File f, boolean skipVerify, boolean wired, AtomicBoolean cancelled, EasyUpgrade upgrader) throws IOException {
        lockReaders.lock();
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            // A mark limit of 2 is enough because exactly two characters are read before reset.
            br.mark(2);
            int a = br.read();
            int b = br.read();
            if (!(a == '#' && b == '#')) {
                throw new IOException("Invalid Firmware File");
            } else {
                br.reset();
                upgrader.easyUpgrade(br, skipVerify, wired, cancelled, getProgressMonitor());
            }
        } catch (IOException ioException) {
            throw ioException;
        } finally {
            // Releases the lock in finally so a failed upgrade does not block later ones.
            if (lockReaders.isLocked()) {
                lockReaders.unlock();
            }
        }
    }
    /**
     * Set atomically by startWebsocket to claim the start and cleared in its finally block, so
     * overlapping or re-entrant starts return without opening a second client.
     */
    private final AtomicBoolean websocketConnecting = new AtomicBoolean();

    /**
     * Each hub has its own websocket client. Starting a new one first closes any client that is
     * still open and not already closing; a start while another runs returns at once.
     */
    public void startWebsocket() {
        if (websocketConnecting.getAndSet(true)) {
            return;
        }
        try {
            final HubControlDeviceImpl self = this;
            // Waits for the old client to close before creating a new one; a reconnect that the
            // old client's close triggers while this start is still running returns at once
            // because the flag is set.
            if (_websocketClient != null && _websocketClient.isOpen() && !_websocketClient.isClosing()) {
                try {
                    _websocketClient.closeBlocking();
                } catch (Exception ex) {
                    LOG.error("Existing websocket failed to close", ex);
                }
            }

            // The host is derived the same way as the HTTP base URL, so an IPv4-mapped IPv6
            // address connects by its last four bytes in dotted IPv4 form.
            InetAddress connectionAddress = resolvePreferredAddress(address);
            String hostForUrl = formatHostForUrl(connectionAddress);
            String wsUri = "ws://" + hostForUrl + WEBSOCKET_PATH;

            URI websocketUri = URI.create(wsUri);
            _websocketClient = new HubWebsocketClient(websocketUri) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    // Marks the device connected and available once the handshake completes;
                    // onHubWsClose clears availability while it reconnects.
                    super.onOpen(handshakedata);
                    self.setConnected(true);
                    self.setAvailable(true);

                    HubControlDeviceImpl.this.ioLog.getOut().println("Hub connected");
                }

                @Override
                public void onHubWsMessage(HubWsMessage message) {
                    HubWsPayload payload = message.getMessage();
                    // An "nfc" message with no payload means the tag was removed; it is tested
                    // first because a null payload fails every instanceof check below.
                    if ("nfc".equals(message.getMessageType()) && payload == null) {
                        handleNfcLost();
                    } else if (payload instanceof HubWsPayloadNfc) {
                        handleNfc((HubWsPayloadNfc) payload);
                    } else if (payload instanceof HubWsPayloadRAction) {
                        handleRAction((HubWsPayloadRAction) payload);
                    } else if (payload instanceof HubWsPayloadSetupEntered) {
                        handleSetupEntered((HubWsPayloadSetupEntered) payload);
                    } else if (payload instanceof HubWsPayloadConnected) {
                        HubWsPayloadConnected connected = (HubWsPayloadConnected) payload;
                    } else if (payload instanceof HubWsPayloadProgress) {
                        handleProgress((HubWsPayloadProgress) payload);
                    } else {
                        HubControlDeviceImpl.this.ioLog.getOut().println("Unknown message");
                    }
                }

                @Override
                public void onHubWsClose(int code) {
                    HubControlDeviceImpl.this.ioLog.getOut().println("HUB connection closed");
                    HubControlDeviceImpl.LOG.error("HUB connection closed code:{}", code);
                    // A client already replaced, as after a disconnect and a new connect, is not
                    // reconnected.
                    if (self.isConnected() && _websocketClient == this) {
                        HubControlDeviceImpl.this.ioLog.getOut().println("Reconnecting");
                        self.setAvailable(false);
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException ex) { // ignore
                        }
                        self.startWebsocket();
                    }
                }

                @Override
                public void onHubWsError(Exception ex) {
                    HubControlDeviceImpl.this.ioLog.getOut().println("HUB connection error: " + ex.getMessage());
                    HubControlDeviceImpl.LOG.error("HUB connection error", ex);
                }
            };

            // Waits up to 10 seconds for the handshake; only an interrupt is reported here, while
            // other outcomes surface through the client callbacks.
            try {
                ioLog.getOut().println("Connecting: " + hostForUrl);
                _websocketClient.connectBlocking(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                LOG.error("Websocket connect failed", ex);
                ioLog.getErr().println("Connecting failed" + ex.getMessage());
            }
        } finally {
            // Cleared even when client creation throws, so a later start is not locked out.
            websocketConnecting.set(false);
        }
    }

    /**
     * Serves both the initial HTTP fetch and websocket NFC payloads; the UID is kept in the static
     * RacomNfc.lastUid that getCurrentUid returns, and a found event is published.
     */
    private void handleNfc(NfcInfo payload) {
        ioLog.getErr().print("NFC Found: ");
        ioLog.getErr().println(payload.getUid());
        RacomNfc.lastUid = payload.getUid();
        NfcFoundDevice foundDevice = new NfcFoundDevice();
        foundDevice.setNfcInfo(payload);
        RacomImpl.publishToInstanceContext(foundDevice);
    }

    /**
     * Publishes the lost event with the UID that was current before clearing it, so listeners know
     * which tag went away.
     */
    private void handleNfcLost() {
        ioLog.getErr().println("NFC Lost");
        String oldUid = RacomNfc.lastUid;
        RacomNfc.lastUid = null;
        RacomImpl.publishToInstanceContext(new NfcLostDevice(oldUid));
    }

    /**
     * The hub's event description goes to the output window and, when a provider exists, to the
     * status line.
     */
    private void handleRAction(HubWsPayloadRAction logEvent) {
        String eventString = logEvent.getDescription();
        ioLog.getErr().println(eventString);
        if (raioProvider != null) {
            raioProvider.setStatusLineText(eventString);
        }

    }

    /**
     * The setup payload is published unchanged for other components to act on.
     */
    private void handleSetupEntered(HubWsPayloadSetupEntered rActionSetupEntered) {
        RacomImpl.publishToInstanceContext(rActionSetupEntered);
    }
    /**
     * Only the progress stream started by the most recent START message is followed; messages
     * carrying any other uuid are ignored.
     */
    private String currentUuid = null;
    private int currentProgress = 0;

    /**
     * Converts the hub's per-operation value into increments of the global Racom.currentProgress,
     * e.g. START, then 30 adds 30, then 45 adds 15; a text-only message updates the text without
     * moving the counter.
     */
    private void handleProgress(HubWsPayloadProgress hubWsPayloadProgress) {
        if (hubWsPayloadProgress.getMessageType() == HubProgressMessageType.START) {
            currentUuid = hubWsPayloadProgress.getUuid();
            currentProgress = 0;
            return;
        }
        // Progress arriving before any START, or for another operation, is dropped.
        if (currentUuid == null || !currentUuid.equals(hubWsPayloadProgress.getUuid())) {
            return;
        }
        if (hubWsPayloadProgress.getMessageType() != HubProgressMessageType.PROGRESS) {
            return;
        }
        Integer valueObj = hubWsPayloadProgress.getValue();
        String text = hubWsPayloadProgress.getText();
        if (valueObj == null && text == null) {
            return;
        }

        if (valueObj == null) {
            if (progress != null) {
                progress.progress(text);
            }
            return;
        }
        int value = valueObj;

        // A value lower than the previous one gives a negative delta and moves the global counter
        // back.
        int delta = value - currentProgress;
        currentProgress = value;
        Racom.currentProgress += delta;

        // The global counter is updated even when no monitor is attached, so later reports stay
        // consistent.
        if (progress == null) {
            return;
        }
        if (text != null) {
            progress.progress(text, Racom.currentProgress);
        } else {
            progress.progress(Racom.currentProgress);
        }
    }

    @Override
    public boolean isCapable(ControlDeviceAbility thing) {
        // Nine abilities are supported, and anything not listed falls to the default and reports
        // false.
        switch (thing) {
            case RAW_DATA:
                return true;
            case SEND_COMMAND:
                return true;
            case SEND_NFC:
                return true;
            case WEBSOCKET:
                return true;
            case PRIMARY:
                return true;
            case CAN_BUS:
                return true;
            case RECEIVE_WIRELESS:
                return true;
            case DISABLE_RATE:
                return true;
            case HTTP_TRANSFER:
                return true;
            default:
                return false;
        }
    }

    @Override
    public HubControlDeviceInfo getDeviceInfo() {
        // Null until the settings have been read successfully once.
        return _controlDeviceInfo;
    }

    /**
     * Public wrapper that logs and swallows failures; the previous info is kept because the field
     * is assigned only after a complete read.
     */
    public void updateDeviceInfo() {
        try {
            updateDeviceInfoInternal();
        } catch (Exception ex) {
            LOG.error("Failed to fetch control device info");
        }
    }

    /**
     * _rootInfo is replaced only when the request succeeds; getCommsVersion falls back to fixed
     * bytes while it is null.
     */
    private void updateRootInfoInternal() throws HubHttpException {
        HubWebServiceRoot rootService = new HubWebServiceRoot(_hubWebService);
        _rootInfo = rootService.getHubRootInfo();
    }

    /**
     * Uses the live service when connected, otherwise a temporary one that is stopped in finally;
     * it returns false when no address is set or the request fails.
     */
    public boolean ident() {
        HubWebService hubWebService = isConnected() ? _hubWebService : null;
        boolean temporaryService = false;
        if (hubWebService == null) {
            hubWebService = createHubWebService();
            temporaryService = true;
        }
        if (hubWebService == null) {
            return false;
        }
        try {
            HubWebServiceRoot rootService = new HubWebServiceRoot(hubWebService);
            return rootService.ident();
        } catch (HubHttpException ex) {
            Exceptions.printStackTrace(ex);
            return false;
        } finally {
            if (temporaryService) {
                hubWebService.stop();
            }
        }
    }

    /**
     * Recomputes baseUrl from the current address on each call and starts the service before
     * returning it, so the caller must stop it when done.
     */
    private HubWebService createHubWebService() {
        if (address == null) {
            return null;
        }
        InetAddress connectionAddress = resolvePreferredAddress(address);
        String hostForUrl = formatHostForUrl(connectionAddress);
        if (hostForUrl == null) {
            return null;
        }
        if (connectViaMyRako) {
            baseUrl = "http://" + hostForUrl;
        } else {
            baseUrl = "http://" + hostForUrl;
        }

        HubWebService hubWebService = new HubWebService(baseUrl + BASE_API_PATH);
        // In debug mode HTTP traffic is logged to the current output window.
        if (debugHttp) {
            hubWebService.setLog(ioLog);
        }
        hubWebService.start();
        return hubWebService;
    }

    /**
     * Builds the info in a local object and assigns it last; a missing key passes null to the
     * setter, and a non-Integer value throws ClassCastException, which connectCore catches as a
     * RuntimeException.
     */
    private void updateDeviceInfoInternal() throws HubHttpException {
        HubWebServiceSettings settingsService = new HubWebServiceSettings(_hubWebService);
        HashMap<String, Object> rakoSettings = settingsService.getRakoSettings();

        HubControlDeviceInfo controlDeviceInfo = new HubControlDeviceInfo();
        controlDeviceInfo.setExtendedHouseAddress((Integer) rakoSettings.get("extendedHouseAddress"));
        controlDeviceInfo.setHouseNumber((Integer) rakoSettings.get("wirelessHouseAddress"));
        controlDeviceInfo.setCanUID((Integer) rakoSettings.get("uid"));
        controlDeviceInfo.setCanRoom((Integer) rakoSettings.get("hubAddress"));
        controlDeviceInfo.setCanDevice((Integer) rakoSettings.get("hubChannel"));
        _controlDeviceInfo = controlDeviceInfo;
    }

    public NfcInfo fetchNfc() throws HubHttpException {
        HubWebServiceNfc nfc = new HubWebServiceNfc(_hubWebService);
        return nfc.getNfcInfo();
    }

    /**
     * Device types are fetched first because the adapter needs them to build the device list,
     * which is handed to the RacomDeviceChange service with this hub as owner.
     */
    public void fetchHubRasoftDevices() throws HubHttpException {
        HubWebServiceRasoftDevice rasoftDeviceService = new HubWebServiceRasoftDevice(_hubWebService);
        Map<String, String> rasoftDeviceTypes = rasoftDeviceService.getTypes();
        List<RasoftDeviceGetDto> rasoftDevices = rasoftDeviceService.getRasoftDevices();
        RacomDeviceChange deviceViewerLookup = Lookup.getDefault().lookup(RacomDeviceChange.class);
        deviceViewerLookup.updateRasoftHubDevices(rasoftDeviceTypes, RasoftDeviceGetDtoAdapter.getDevices(this, rasoftDevices, rasoftDeviceTypes));
    }

    /**
     * Sends a description update for one device, identified by room, channel and discriminator.
     */
    void uploadDeviceName(int roomId, int channelId, String description, String discriminator) throws HubHttpException {
        HubWebServiceRasoftDevice rasoftDeviceService = new HubWebServiceRasoftDevice(_hubWebService);
        RasoftDeviceUpdateDto updateDto = new RasoftDeviceUpdateDto();
        updateDto.setRoomId(roomId);
        updateDto.setChannelId(channelId);
        updateDto.setDescription(description);
        updateDto.setDiscriminator(discriminator);
        rasoftDeviceService.updateName(updateDto);
    }

    void uploadRooms(List<Room> roomData) throws HubHttpException {
        HubWebServiceRooms roomsService = new HubWebServiceRooms(_hubWebService);
        // Sends the whole room list so that the hub replaces its rooms rather than merging them.
        roomsService.fullReplace(roomData);
    }

    /**
     * A new handler is built for each line typed; self is captured because inside the anonymous
     * class this refers to the handler.
     */
    private void handleUserInput(String enteredText) {

        final HubControlDeviceImpl self = this;
        UserInputHandlerV2 handler = new UserInputHandlerV2() {

            @Override
            public RaInputOutput getIoLog() {
                return HubControlDeviceImpl.this.ioLog;
            }

            @Override
            public boolean customHandle(String enteredText) {
                // "debug" turns on HTTP logging for every hub and disconnects, so the logging
                // starts on the next connect.
                if (enteredText.equalsIgnoreCase("debug")) {
                    HubControlDeviceImpl.debugHttp = true;
                    HubControlDeviceImpl.this.disconnect();
                    return true;
                }
                return false;
            }

            @Override
            public void versionInput() throws IOException {
                PrintWriter versionOutput = HubControlDeviceImpl.this.ioLog.getOut();
                versionOutput.println("HUB Version: " + Versions.stringFormat(HubControlDeviceImpl.this.getCommsVersion()));
            }

            @Override
            public void restartAndDisconnect() throws IOException {
                HubControlDeviceImpl.this.ioLog.getErr().println("Restart not supported via command line.");
                HubControlDeviceImpl.this.ioLog.getErr().println("Disconnecting..");
                HubControlDeviceImpl.this.disconnect();
            }

            @Override
            public ControlDeviceNfc getControlDeviceNfc() {
                return self;
            }

            @Override
            public ControlDeviceCommands getControlDeviceCommands() {
                return self;
            }

            @Override
            public void setStatusLine(String line) {
                if (HubControlDeviceImpl.this.raioProvider != null) {
                    HubControlDeviceImpl.this.raioProvider.setStatusLineText(line);
                }
            }
        };
        handler.handleUserInput(enteredText);
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        boolean reconnect = false;
        // Only a change while connected causes a reconnect; e.g. setting null while connected
        // disconnects, stores null, and connectCore then returns false because no service can be
        // created.
        if (isConnected() && this.address != null && !this.address.equals(address)) {
            ioLog.getOut().println("IP address changed while connected.");
            disconnectCore();
            reconnect = true;
        }
        this.address = address;
        if (reconnect) {
            connectCore();
        }
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public String getCurrentUid() {
        return RacomNfc.lastUid;
    }

    public String getName() {
        return name;
    }

    public Boolean getActive() {
        return active;
    }

    public String getDescription() {
        return description;
    }

    public String getDiscoveredName() {
        return discoveredName;
    }

    public void setDiscoveredName(String discoveredName) {
        this.discoveredName = discoveredName;
    }

    public Integer getHubDiscoveryVersion() {
        return hubDiscoveredVersion;
    }

    @Override
    public void setHubDiscoveryVersion(Integer version) {
        hubDiscoveredVersion = version;
    }

    @Override
    public byte[] getCommsVersion() throws IOException {
        // Before root info has been read a fixed three-byte value is returned; afterwards the
        // hub's version string is converted to bytes.
        if (_rootInfo == null) {
            return new byte[]{3, 1, 7};
        }
        return Versions.byteFormat(_rootInfo.getVersion());

    }

    public VersionType getType() throws IOException {
        VersionType versionType = new VersionType();
        versionType.setType("HUB");
        versionType.setVersion(getCommsVersion());
        return versionType;
    }

    public String getAddressString() {
        if (address == null) {
            return null;
        }
        return address.getHostAddress();
    }

    public boolean isPasswordProtected() {
        return false;
    }

    public void setPasswordProtected(boolean b) {
    }

    public void setInUseBy(String ipAddress) {
    }

    public String getInUseBy() {
        return null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    protected void internalHouseUpdate(Integer house, Integer extendedHouse) throws IOException {
        if (address == null) {
            return;
        }
        if (house == null) {
            return;
        }
        if (extendedHouse == null) {
            extendedHouse = 0;
        }
        if (_controlDeviceInfo == null) {
            return;
        }

        if (_controlDeviceInfo.getHouseNumber() != house.intValue() || _controlDeviceInfo.getExtendedHouseAddress() != extendedHouse.intValue()) {
            ioLog.getErr().println("Hub requires house to be updated via its web interface http://" + formatHostForUrl(address) + "/");
        }
    }

    /**
     * IPv4 input is returned unchanged; an IPv4-mapped or IPv4-compatible IPv6 address becomes its
     * last four bytes; any other IPv6 address is looked up by host name and the first IPv4 result
     * is used, and otherwise the input is returned.
     */
    static InetAddress resolvePreferredAddress(InetAddress inputAddress) {
        if (inputAddress == null) {
            return null;
        }
        if (!(inputAddress instanceof Inet6Address)) {
            return inputAddress;
        }
        byte[] bytes = inputAddress.getAddress();
        if (isIpv4Mapped(bytes) || isIpv4Compatible(bytes)) {
            try {
                return Inet4Address.getByAddress(Arrays.copyOfRange(bytes, 12, 16));
            } catch (UnknownHostException ex) // should not happen
            {
                return inputAddress;
            }
        }
        try {
            // getHostName may do a reverse DNS lookup, so this call can block on the network.
            String hostName = inputAddress.getHostName();

            InetAddress[] allByName = InetAddress.getAllByName(hostName);
            for (InetAddress addressByName : allByName) {
                if (addressByName instanceof Inet4Address) {
                    return addressByName;
                }
            }
        } catch (UnknownHostException ignored) {
            return inputAddress;

        }
        return inputAddress;
    }

    static String formatHostForUrl(InetAddress inputAddress) {
        if (inputAddress == null) {
            return null;
        }
        // Resolving again keeps callers that pass a raw address consistent with startWebsocket and
        // createHubWebService.
        InetAddress preferredAddress = resolvePreferredAddress(inputAddress);
        String host = preferredAddress.getHostAddress();
        if (preferredAddress instanceof Inet6Address) {
            // An IPv6 host must be bracketed in a URL, and the zone separator is escaped, e.g. a
            // zone suffix %eth0 is written %25eth0 inside the brackets.
            return "[" + host.replace("%", "%25") + "]";
        }
        return host;
    }

    /**
     * True when the first 12 of 16 bytes are zero, leaving the IPv4 value in the last four bytes.
     */
    private static boolean isIpv4Compatible(byte[] addressBytes) {
        if (addressBytes == null || addressBytes.length != 16) {
            return false;
        }
        for (int i = 0; i < 12; i++) {
            if (addressBytes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for ten zero bytes followed by two 0xFF bytes; either this or the compatible form leads
     * to the same last-four-byte extraction.
     */
    private static boolean isIpv4Mapped(byte[] addressBytes) {
        if (addressBytes == null || addressBytes.length != 16) {
            return false;
        }
        for (int i = 0; i < 10; i++) {
            if (addressBytes[i] != 0) {
                return false;
            }
        }
        return addressBytes[10] == (byte) 0xFF && addressBytes[11] == (byte) 0xFF;
    }
}
