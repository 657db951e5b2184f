/*
 * Reads device memory through the connected control device and can store it in the target Device.
 * startSetDevice calls startWithReturn, which rejects wireless transfers, checks the connection
 * through the RacomImpl from RacomHelper and maps NFC internal sources onto external addresses.
 * downloadUnlimitedLength then reads the range in chunks sized per transfer option. It adds to the
 * static Racom.currentProgress and reports to the optional progress handle. A cancelled flag is
 * checked between steps and makes the methods return without data.
 */
package com.dradelio.racom;

import com.dradelio.raapi.BridgeMemRecType;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.ControlDeviceAbility;
import com.dradelio.raapi.ControlDeviceInternalTransfer;
import com.dradelio.raapi.ControlDeviceNfc;
import com.dradelio.raapi.ControlDeviceWired;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.EEPROMSource;
import com.dradelio.raapi.LinkCircuit;
import com.dradelio.raapi.LinkDevice;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.Racom;
import com.dradelio.raapi.RacomTransfer;
import com.dradelio.raapi.RacomTransferDetails;
import com.dradelio.raapi.RakHelper;
import com.dradelio.raapi.ReadChannelSource;
import com.dradelio.raapi.RoomChannel;
import com.dradelio.raapi.TransferFailException;
import com.dradelio.raapi.TransferLocation;
import com.dradelio.raapi.TransferOption;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Lookup;

/**
 * Class to deal with the return of data from Racom devices.
 */
public class RacomDownloader {

	protected final RacomImpl racom;

	private final RProgressHandle progress;
        
        /**
         * Create a new RacomDownloader.
         * @param progress The handle to report progress to, may be null.
         */
	public RacomDownloader(final RProgressHandle progress) {
		this.progress = progress;
		// The cast throws ClassCastException if the looked-up RacomInterface is not a RacomImpl.
		racom = (RacomImpl) RacomHelper.get();
	}

	/**
	 * The data is stored with setData before processDataImport is called, so the import sees the
	 * newly read bytes.
	 */
	public void startSetDevice(RacomTransferDetails st,
			final TransferLocation eep, final AtomicBoolean cancelled) throws TransferFailException, IOException {
		if( cancelled.get() ){
			return;
		}
		if (!(st.getRoomChannel() instanceof Device)) {
			throw new IllegalArgumentException("Non devices can't be downloaded");
		}
		// Returns null when cancelled or not connected. After a cancel the device is left
		// unchanged; not being connected fails the transfer.
		final byte[] data = startWithReturn(st, eep, cancelled);
                
		if( cancelled.get() ){
			return;
		}
		if( data == null ){
			throw new TransferFailException(eep, "Not connected");
		}
		final Device d = (Device) st.getRoomChannel();
		d.setData(eep, data);
		d.processDataImport(eep);
	}

	public byte[] startWithReturn(final RacomTransferDetails st,
			final TransferLocation eep, final AtomicBoolean cancelled)
			throws TransferFailException, IOException {
		
		if( cancelled.get() ){
			return null;
		}
		
		final TransferOption transferOptionUsing = st.getTransferOption();
		if (transferOptionUsing.equals(TransferOption.WIRELESS)) {
			throw new TransferFailException(eep, "Wireless devices can't be downloaded.");
		}
		final ControlDevice capableConnectedDevice = st.getCurrentDevice();
                
		final RoomChannel roomChannel = st.getRoomChannel();
                
		final RacomTransfer racomTransfer = Lookup.getDefault().lookup(RacomTransfer.class);

                // The connection check goes through racom for the ability mapped from the transfer
                // option.
                final ControlDeviceAbility cda = racomTransfer.optionToControlDeviceAbility(st.getTransferOption());
                
                if( racom.notConnected(cda) ){
                        return null; // we aren't connected.
                }
                
		if( cancelled.get() ){
			return null;
		}
		int address = eep.getAddress();
		EEPROMSource source = eep.getSource();
		// NFC internal memory is read as external memory shifted by the NFC offset; e.g. address
		// 0x10 with an offset of 0x100 reads from 0x110.
		if( eep.getSource() == EEPROMSource.NFCInternal ){
                    address += eep.getNfcOffsetAmount();
                    source = EEPROMSource.External;
		}
		
		// The total byte count is length times count; e.g. 16 bytes times 4 gives 64.
		return downloadUnlimitedLength(transferOptionUsing,
                                                       capableConnectedDevice, roomChannel, source, address,
			eep.getLength() * eep.getCount(), cancelled);
	}

	/**
	 * Reads the requested range in chunks sized for the transfer option,
	 * retrying failed chunks.
	 *
	 * @return the data read, or <code>null</code> if cancelled
	 */
	private byte[] downloadUnlimitedLength(final TransferOption option,final ControlDevice cd,final RoomChannel roomChannel,final EEPROMSource sr, final int address, final int length, AtomicBoolean cancelled) throws TransferFailException, IOException {
		// Only NFC, WIRED, RAK485 and CONTROL get past these checks.
		if (option.equals(TransferOption.WIRELESS)) {
			throw new TransferFailException(null, "Wireless devices can't be downloaded.");
		} else if (sr == EEPROMSource.NFCInternal) {
			throw new TransferFailException(null, "Invalid EEPROMSource");
		} else if (!(option.equals(TransferOption.NFC)
			    || option.equals(TransferOption.WIRED)
			    || option.equals(TransferOption.RAK485)
			    || option.equals(TransferOption.CONTROL))) {
		    throw new IllegalArgumentException("Device Transfer Option must be set");
		}
		
		RakHelper rakHelp = null;
		int max;
		// Chunk size per option: 32 for NFC, the device's read size for CONTROL (64 for
		// RAHHDevice), 4 for RAK485 and 7 for WIRED.
		switch( option ){
			case NFC:
				max = 32;
				break;
			case CONTROL:
				final ControlDeviceInternalTransfer cdit = (ControlDeviceInternalTransfer) cd;
				max = cdit.getReadSize();
				break;
			case RAK485:
				rakHelp = Lookup.getDefault().lookup(RakHelper.class);
            	max = 4;
            	break;
        case WIRED:
				rakHelp = Lookup.getDefault().lookup(RakHelper.class);
            	max = 7;
            	break;
			default:
				if( EEPROMSource.External.equals(sr) ){
					max = 4;
				} else {
					max = 5;
				}
				break;
		}
			
		final ByteBuffer bb = ByteBuffer.allocate(length);
		// retryCount covers the whole transfer, not one chunk. After three failed reads in total
		// the next failure is rethrown, while NFC retries without limit.
		int retryCount = 3;
		int sizeleft = length;

		int eepromadd = address;
		// For example, a length of 20 over WIRED reads 7, 7 and 6 bytes at address, address+7 and
		// address+14.
		while (sizeleft > 0) {
			if( cancelled.get() ){
				return null;
			}
			int readAmount = Math.min(max, sizeleft);
			if( cancelled.get() ){
				return null;
			}
			try {
				byte[] readEEProm = null;
				switch( option ){
					case NFC:
						readEEProm = ((ControlDeviceNfc) cd).readNfcEeprom(eepromadd, readAmount, cancelled);
						// Progress counts the bytes requested, before any trimming below; CONTROL
						// reads leave this counter unchanged.
						Racom.currentProgress += readAmount;
						if( progress != null ) {
							progress.progress(Racom.currentProgress);
						}						
						break;
					case CONTROL:
						readEEProm = ((ControlDeviceInternalTransfer) cd).readCommsDeviceEEProm(eepromadd, BridgeMemRecType.of(sr), readAmount, cancelled);
						break;
					case RAK485:
						if( rakHelp == null ) {
							throw new IllegalArgumentException("RakHelper not found");
						}
						if( ! (roomChannel instanceof LinkCircuit) ){
							throw new IllegalArgumentException("RAK485 transfer must be a LinkCircuit");
						}
						// The circuit's parent must be a LinkDevice; its room and channel are
						// combined with the circuit's box and circuit number.
						final Device parentDevice = ((Device) roomChannel).getParentDevice();
						final LinkDevice rakParent = (LinkDevice) parentDevice;
						final LinkCircuit lc = (LinkCircuit) roomChannel;
						final int flags = 0;
						readEEProm =  rakHelp.readChannel(rakParent.getRoom(),
								rakParent.getChannel(),
								lc.getBox(),
								lc.getCircuit(),
								flags,
								eepromadd, readAmount, ReadChannelSource.EEPROM, (ControlDeviceWired) cd);
						Racom.currentProgress += readAmount;
						if( progress != null ) {
							progress.progress(Racom.currentProgress);
						}						
						break;
					case WIRED:
						final int room = roomChannel.getRoom();
						final int channel = roomChannel.getChannel();
						readEEProm = ((ControlDeviceWired) cd).readEEProm(room, channel, eepromadd, sr, readAmount, cancelled);
						Racom.currentProgress += readAmount;
						if( progress != null ){
							progress.progress(Racom.currentProgress);
						}
						break;
				}
				if( readEEProm == null ) {
					throw new TransferFailException(null, "Data did not return");
				}
				
				// A short reply shrinks the step, so the next chunk starts right after the bytes
				// received. A longer reply is cut to the request, and since readAmount never
				// exceeds sizeleft, bb cannot overflow.
				readAmount = Math.min(readEEProm.length, readAmount);
				if( progress != null ){
					// The count shows the bytes finished before this chunk.
					progress.progress("Read " + (length-sizeleft) + "/" + length + " sections");
				}
				bb.put(readEEProm, 0, readAmount);
				sizeleft -= readAmount;
				eepromadd += readAmount;
			} catch (final TransferFailException e) {
				if( progress != null ){
					progress.progress(e.getMessage());
				}
				// continue repeats the same chunk, because sizeleft and eepromadd were not
				// advanced.
				if( TransferOption.NFC == option || (retryCount--) > 0 ){
					continue;
				}
				throw e;
			} catch (final IOException e) {
				if( progress != null ){
					progress.progress(e.getMessage());
				}
				if( TransferOption.NFC == option || (retryCount--) > 0 ){
					continue;
				}
				throw e;
			}
       		// Cancelling discards any bytes already read.
       		if( cancelled.get() ){
       			return null;
       		}
		}
		return bb.array();
	}

}
