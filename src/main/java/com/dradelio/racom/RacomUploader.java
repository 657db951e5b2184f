/*
 * Writes a device's EEPROM contents to a connected control device over NFC, wired, wireless or
 * control-device transfer. Both start methods work out the target source and address, then pass
 * the bytes to uploadUnlimitedLength. That method splits them into chunks, retries failed chunks
 * and sends each one to a per-option writer. Wireless uploads through the first start go record by
 * record instead, sending only the active byte of inactive records, or diffing segment maps. A
 * static last-transfer time, shared by every instance, spaces out wired and wireless writes.
 */
package com.dradelio.racom;

import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceCommands;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.DeviceSegmentUpload;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.RacomTransferDetails;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.SkippedTranferException;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.TransferOption;
import com.dradelio.raapi.structures.MultiDataInterface;
import com.dradelio.raapi.structures.RaStructure;
import com.dradelio.raapi.structures.SegmentUploadBlock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class used to upload data to a Control Device (Bridge etc).
 *
 */
public class RacomUploader {
    
    /**
     * Set from RacomHelper.get() cast to RacomImpl, so construction fails with a
     * ClassCastException if the helper returns any other implementation.
     */
    protected final RacomImpl racom;
    /**
     * May be null; every progress report in this class checks for null before calling it.
     */
    private final RProgressHandle progress;

    /**
     * The progress handle is optional; passing null just disables progress callbacks.
     */
    public RacomUploader(RProgressHandle progress) {
        this.progress = progress;
        racom = (RacomImpl) RacomHelper.get();    
    }
    
    /**
     * Upload data for a device to a Control Device
     * 
     * @param st The transfer details
     * @param eep which eeprom to upload
     * @param cancelled if this is set to true the upload will be cancelled 
     * @throws TransferFailException if the upload fails
     * @throws SkippedTranferException 
     * @throws IOException
     */
    public void start(final RacomTransferDetails st, final TransferLocation eep, final AtomicBoolean cancelled) throws TransferFailException, SkippedTranferException, IOException {
        // A cancelled transfer returns quietly with no exception, before any argument checks run.
        if(cancelled.get()) {
            return;
        }
        // Only a Device can supply the EEPROM data via getData, so other room channels are
        // rejected outright.
        if(!(st.getRoomChannel() instanceof Device)) {
            throw new IllegalArgumentException("Non devices can't be uploaded");
        }
        final Device d = (Device) st.getRoomChannel();
        final TransferOption transferOptionUsing = st.getTransferOption();
        final ControlDevice capableConnectedDevice = st.getCurrentDevice();
        final RoomChannel roomChannel = st.getRoomChannel();
       
        if(transferOptionUsing == null ) {
            throw new TransferFailException(eep, "No Transfer Option");
        }
        
        if(capableConnectedDevice == null ) {
            throw new TransferFailException(eep, "No Suitable Connected Control Device");
        }

        // Wireless reads data per record so that inactive records can be shortened; the other
        // options read the whole EEPROM image once.
        final boolean wirelessTransfer = transferOptionUsing.equals(TransferOption.WIRELESS);
        if (wirelessTransfer) {
            processDataWireless(d, eep, st, cancelled);
        } else {
            // Get the Raw data for a full EEPRom (not used for wireless)
            final RaStructure rasData = d.getData(eep, -1, false);
            if (rasData == null || rasData.getData() == null) {
                throw new TransferFailException(eep, "No Data");
            }
            final byte[] data = rasData.getData();
            int address = eep.getAddress();
            EEPROMSource source = eep.getSource();
            // wired devices map NFC to external 
            if (eep.getSource() == EEPROMSource.NFCInternal) {
            	// For example, an NFC location at address 0x10 with an NFC offset of 0x100 is
            	// written to External address 0x110.
            	address += eep.getNfcOffsetAmount();
        		source = EEPROMSource.External;
        	}
            // The full image length is passed, so chunking and retries are left to
            // uploadUnlimitedLength.
            uploadUnlimitedLength(transferOptionUsing, capableConnectedDevice, roomChannel, source, address, data, data.length, cancelled);
        }          
    }
    
    /**
     * Upload data for a device to a Control Device
     * 
     * @param st The transfer details
     * @param eep which eeprom to upload
     * @param data the data to upload
     * @param cancelled if this is set to true the upload will be cancelled 
     * @throws TransferFailException if the upload fails
     * @throws SkippedTranferException 
     * @throws IOException
     */
    public void start(final RacomTransferDetails st, final TransferLocation eep, final byte[] data, final AtomicBoolean cancelled) throws TransferFailException, SkippedTranferException, IOException {
        // Unlike the other start, this one takes caller-supplied bytes and does not check for a
        // missing option or control device first.
        if(cancelled.get()) {
            return;
        }
        final TransferOption transferOptionUsing = st.getTransferOption();
        final ControlDevice cd = st.getCurrentDevice();
        final RoomChannel roomChannel = st.getRoomChannel();
        int address = eep.getAddress();
        EEPROMSource source = eep.getSource();
        // Same NFC mapping as the other start; wireless writes it to Internal at the same address.
        if (transferOptionUsing != TransferOption.WIRELESS && eep.getSource() == EEPROMSource.NFCInternal) {
            address += eep.getNfcOffsetAmount();
            source = EEPROMSource.External;
        } else if (source == EEPROMSource.NFCInternal) {
            // For wireless, NFC data stays at its own address and is sent as Internal.
            source = EEPROMSource.Internal;
        }            
        uploadUnlimitedLength(transferOptionUsing, cd, roomChannel, source, address, data, data.length, cancelled);
    }
    
    /**
     * Requires st to carry a non-null transfer option and current device; start checks both before
     * calling this.
     */
    private void processDataWireless(final Device d, final TransferLocation eep, RacomTransferDetails st, final AtomicBoolean cancelled) throws TransferFailException, SkippedTranferException, IOException {
        final TransferOption transferOptionUsing = st.getTransferOption();
        final ControlDevice capableConnectedDevice = st.getCurrentDevice();
        // A segment value above 1 sends the device down the segment path, and that same value is
        // then used as the segment's base address.
        if(d instanceof DeviceSegmentUpload && ((DeviceSegmentUpload) d).segmentUseForEEProm(eep.getDescription()) > 1) {
            // is it a itron style unit with segments?
            uploadSegments(d, eep, (ControlDeviceCommands) capableConnectedDevice, cancelled);
        } else {
            // all other device types
            EEPROMSource source = eep.getSource();
            if(source == EEPROMSource.NFCInternal) {
                source = EEPROMSource.Internal;
            }
            final int count = eep.getCount();
            for (int countPos = 0; countPos < count; countPos++) {
                // Each record sits at base address plus index times record length, e.g. base 16,
                // length 8, record 2 gives address 32.
                int addPos = eep.getAddress() + (countPos * eep.getLength());
                final RaStructure data;
                // A single-record location is fetched with index -1, meaning the whole location
                // rather than one record.
                if(count == 1) {
                    // use ignore Active to get min data do no need this to be exact
                    data = d.getData(eep, -1, true);     
                } else {
                    data = d.getData(eep, countPos, true);
                }
                if(checkFastUploadWireless(d, addPos, data, capableConnectedDevice, cancelled)) {
                    // not active data only needs its active byte uploading
                    Racom.currentProgress += (eep.getLength()-1);
                    if(progress != null) {
                        progress.progress(Racom.currentProgress);
                    }
                } else {
                    final byte[] recordData = data.getData();
                    uploadUnlimitedLength(transferOptionUsing, capableConnectedDevice, d, source, addPos, recordData, recordData.length, cancelled);
                }
            }
        }
    }
    
    private void uploadSegments(final Device d, final TransferLocation ee, final ControlDeviceCommands cd, final AtomicBoolean cancelled) throws IOException, TransferFailException {
        final DeviceSegmentUpload dSeg = (DeviceSegmentUpload) d;
        final SegmentUploadBlock seg = new SegmentUploadBlock();
        // The block's buffer is one byte longer than the segment buffer size reported by the
        // device.
        seg.setData(new byte[dSeg.segmentBufferSize()+1]);
        byte[] lastData = null;
        final int segmentAddress = dSeg.segmentUseForEEProm(ee.getDescription());
        for (int ePos = 0; ePos < ee.getCount(); ePos++) {
            // Records are fetched one at a time, and a missing record aborts the whole upload.
            final RaStructure rasData = d.getData(ee, ePos, true);
            if (rasData == null || rasData.getData() == null) {
                throw new TransferFailException(ee, "Data was null");
            }
            seg.setMapIndex(ePos);
            // An inactive record only needs its map erased, so none of its bytes are sent
            // individually; its whole buffer size is still counted as progress.
            if (rasData instanceof MultiDataInterface && !((MultiDataInterface) rasData).isActive()) {
                // not active clear segment setting just to clear down the bytes in the map
                seg.setBufferToMap(true);
                // clear memory before writing
                seg.setEraseMap(true);
                Racom.currentProgress += dSeg.segmentBufferSize();
                if (progress != null) {
                    progress.progress(Racom.currentProgress);
                }
            } else {
                // active and stored in segment map that will need to go up first
                seg.setBufferToMap(true);
                seg.setEraseMap(false);
                seg.setMapData(rasData.getData());
                for (int i = 0; i < dSeg.segmentBufferSize(); i++) {
                    // A byte is sent only if it differs from the same position in the previous
                    // record's map. The first record, with lastData still null, is sent in full.
                    if (lastData != null && lastData[i] == seg.getMapData(i)) {
                        // they are the same do nothing--
                        Racom.currentProgress++;
                        if (progress != null) {
                            progress.progress(Racom.currentProgress);
                        }
                    } else {
                        // Map bytes go one at a time to the segment base address plus 1 plus the
                        // byte index.
                        cd.uploadWirelessEEProm(d.getRoom(), d.getChannel(), segmentAddress + 1 + i, new byte[]{seg.getMapData(i)}, cancelled);
                    }
                }
            }
            // always put it in the buffer to tell the device to map the buffer- changed or no change
            cd.uploadWirelessEEProm(d.getRoom(), d.getChannel(), segmentAddress, new byte[]{ seg.getControlByte() }, cancelled);
            // Remembered for the diff against the next record.
            lastData = seg.getMapData();
        }
    }
    
    /**
     * Returns true only when the device supports wireless commands, the data is non-empty and is
     * an inactive multi-record. In that case the single active byte goes to eepromadd plus the
     * active-byte offset, e.g. 32 plus 0. Otherwise the caller uploads the full record.
     */
    private boolean checkFastUploadWireless(final RoomChannel roomChannel, final int eepromadd, final RaStructure data, final ControlDevice cd, final AtomicBoolean cancelled) throws SkippedTranferException, IOException {
        if (!(cd instanceof ControlDeviceCommands)) {
            return false;
        }
        if (data == null || data.getData().length < 1) {
            return false;
        }
        if (data instanceof MultiDataInterface && !((MultiDataInterface) data).isActive()) {
            int activebyte = ((MultiDataInterface) data).getActiveByte();
            final byte[] das = new byte[1];
            das[0] = data.getData()[activebyte];
            uploadDeviceWireless((ControlDeviceCommands) cd, roomChannel, eepromadd + activebyte, das, cancelled);
            return true;
        }
        return false;
    }    
    
    
    private void uploadUnlimitedLength(final TransferOption option, final ControlDevice cd, final RoomChannel roomChannel, final EEPROMSource sr, final int address, final byte[] data, final int length, final AtomicBoolean cancelled) throws TransferFailException, SkippedTranferException, IOException {
        // Any option other than these four is rejected before any byte is sent.
        if (!option.equals(TransferOption.NFC) && !option.equals(TransferOption.WIRED) && !option.equals(TransferOption.WIRELESS) && !option.equals(TransferOption.CONTROL)) {
            throw new IllegalArgumentException("Device Transfer Option must be set");
        }
        // NFCInternal must already have been mapped to Internal or External by the callers.
        if(sr == EEPROMSource.NFCInternal) {
            throw new TransferFailException(null, "Invalid EEPROMSource");
        }
        if (data == null) {
            throw new TransferFailException(null, "No Data");
        }
        // Chunk size depends on option first and source second: NFC 60 bytes, control device its
        // own write size, External 4, wireless 1, otherwise (wired Internal) 5. For example, 10
        // bytes wired to External go as 4, 4 and 2 at address, address+4 and address+8.
        final int max;
        if (option.equals(TransferOption.NFC)) {
            max = 60;
        } else if (option.equals(TransferOption.CONTROL)) {
            final ControlDeviceInternalTransfer cdit = (ControlDeviceInternalTransfer) cd;
            max = cdit.getWriteSize();
        } else if (EEPROMSource.External.equals(sr) || EEPROMSource.NFCInternal.equals(sr)) {
            max = 4;
        } else if (option.equals(TransferOption.WIRELESS)) {
            max = 1;
        } else {
            max = 5;
        }
        int sizeleft = length;
        int start = 0;
        // Counts retries per chunk. With the post-decrement check, failures at 3, 2 and 1 retry
        // and the fourth consecutive failure is rethrown, giving at most four attempts.
        int retryCount = 3;
        while (sizeleft > 0) {
            if(cancelled.get()) {
                return;
            }
            final int eepromadd = start + address;
            final int amount = Math.min(max, sizeleft);
            final byte[] tData = new byte[amount];
            // Each chunk is copied out so that the writers receive exactly amount bytes.
            System.arraycopy(data, start, tData, 0, amount);
            try {
                // The control device is cast to the interface its option requires, so a mismatched
                // device throws a ClassCastException here.
                switch (option) {
                    case WIRELESS:
                        uploadDeviceWireless((ControlDeviceCommands) cd, roomChannel, eepromadd, tData, cancelled);
                        break;
                    case WIRED:
                        uploadDeviceWired((ControlDeviceWired) cd, roomChannel, sr, eepromadd, tData, cancelled);
                        break;
                    case NFC:
                        uploadDeviceNfc((ControlDeviceNfc) cd, eepromadd, tData, cancelled);
                        break;
                    case CONTROL:
                        uploadDeviceControlDevice((ControlDeviceInternalTransfer) cd, sr, eepromadd, tData, cancelled);
                        break;
                }
            } catch(TransferFailException ex) {
                // For NFC the counter is not consulted, so an NFC chunk keeps retrying until it
                // succeeds or the upload is cancelled.
                if (TransferOption.NFC != option ) {
                    // device level failed wireless etc retry again a few times
                    if(retryCount-- <= 0) {
                        throw ex;
                    }
                }
                //sleep 50ms and try again 
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // ignore
                }
                // Continuing without advancing start resends the same chunk.
                continue;
            } catch(IOException ex) {
                if (TransferOption.NFC != option )  {
                    // device level failed wireless etc retry again a few times
                    if(retryCount-- <= 0) {
                        throw ex;
                    }
                }
                //sleep 50ms and try again 
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // ignore
                }
                continue;
            }
            // worked so reset counter
            retryCount = 3;
            sizeleft -= amount;
            start += amount;
            // Checked again after a chunk so that cancellation takes effect before the next chunk
            // is prepared.
            if(cancelled.get()) {
                return;
            }
        }
    }
    
    /**
     * Last Time Block used Wired or Comms device transfer function was used 
     */
    private static long lastTransferTime = System.currentTimeMillis();  
    
    private void uploadDeviceNfc(final ControlDeviceNfc cd, final int address, final byte[] data, final AtomicBoolean cancelled) throws TransferFailException {
        cd.putNfcEeprom(address, data, data.length, cancelled);
        // Stamps the shared time so that a following wired or wireless write is paced from the end
        // of this one.
        lastTransferTime = System.currentTimeMillis();
    }
    
    private void uploadDeviceWireless(final ControlDeviceCommands cd, final RoomChannel roomChannel, final int address, final byte[] data, final AtomicBoolean cancelled) throws SkippedTranferException, IOException {
        if(roomChannel.getRoom() == null) {
            throw new IllegalArgumentException("Room must be set");
        }
        if(roomChannel.getChannel()== null) {
            throw new IllegalArgumentException("Channel must be set");
        }
        // Wireless addressing covers only 0 to 255; anything higher is reported as a skipped
        // transfer, which start passes on to its caller.
        if(address > 255) {
            throw new SkippedTranferException("Address out of range for wireless");
        }
        // Wireless writes are spaced about 100 ms apart across all instances, e.g. 30 ms after the
        // last write this sleeps 70 ms. An interrupt cuts the wait short and is ignored.
        final long timeTaken = (System.currentTimeMillis() - lastTransferTime);
        if(timeTaken < 101) {
            try {
                Thread.sleep(100-timeTaken);
            } catch (InterruptedException ex) {
                // ignore
            }
        }
        cd.uploadWirelessEEProm(roomChannel.getRoom(), roomChannel.getChannel(), address, data, cancelled);
        lastTransferTime = System.currentTimeMillis();
    }
    
    private void uploadDeviceWired(final ControlDeviceWired cd, final RoomChannel roomChannel, final EEPROMSource sr, final int address, final byte[] data, final AtomicBoolean cancelled) throws TransferFailException {
        if(roomChannel.getRoom() == null) {
            throw new IllegalArgumentException("Room must be set");
        }
        if(roomChannel.getChannel()== null) {
            throw new IllegalArgumentException("Channel must be set");
        }
        // Wired writes use the same pacing with a gap of about 15 ms.
        final long timeTaken = (System.currentTimeMillis() - lastTransferTime);
        if(timeTaken < 16) {
            try {
                Thread.sleep(15-timeTaken);
            } catch (InterruptedException ex) {
                // ignore
            }
        }
        cd.putEEProm(roomChannel.getRoom(), roomChannel.getChannel(), address, sr, data, data.length, cancelled);
        lastTransferTime = System.currentTimeMillis();
    }
    
    private void uploadDeviceControlDevice(final ControlDeviceInternalTransfer cd, final EEPROMSource source, final int address, final byte[] data, final AtomicBoolean cancelled) throws IOException {
        // The EEPROM source is translated to the bridge memory record type before the write.
        cd.putCommsDeviceEEProm(address, BridgeMemRecType.of(source), data, data.length, true, cancelled);
        lastTransferTime = System.currentTimeMillis();

    }
    
}
