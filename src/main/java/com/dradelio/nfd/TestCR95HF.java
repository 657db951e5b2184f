/*
 * Drives an NFC reader from the command line: it connects the wand, calls echo and selects the
 * M24LR64 protocol, polls for a tag, prints its system info, writes four bytes to block 0 and
 * reads block 0 back as hex. The finally block disconnects and calls System.exit on every path,
 * including the early return after a failed write and any exception.
 */
package com.dradelio.nfd;

import com.dradelio.nfc.NFCVBlockRead;
import com.dradelio.nfc.NFCVErrorCode;
import com.dradelio.nfc.NFCVInventory;
import com.dradelio.nfc.NFCVReturnData;
import com.dradelio.nfc.NFCVSystemInfo;
import com.dradelio.nfc.RacomNfc;
import com.dradelio.racom.NfcWand;
import com.dradelio.util.Raw;

import org.openide.util.Exceptions;

public class TestCR95HF {
    public static void main(String[] args) {
        NfcWand cr95hf = new NfcWand();
        RacomNfc internalRacomNfc = cr95hf.getInternalRacomNfc();
        try {
            cr95hf.connect();

            internalRacomNfc.echo();
            internalRacomNfc.protocolSelectM24LR64();

            // Polls up to 150 times at 100 ms, about 15 s in all; if no tag answers, the loop just
            // ends and the steps below still run.
            for (int attempt = 0; attempt < 150; attempt++) {
                NFCVInventory inventory = internalRacomNfc.getNfc().getInventory();
                if (inventory != null) {
                    System.out.println(inventory.getUid());
                    break;
                }
                Thread.sleep(100);
            }

            NFCVSystemInfo si = internalRacomNfc.getNfc().getSystemInfo();

            System.out.println("MEM"+si.getMemorySize());
            System.out.println("UID"+si.getUid());          
            NFCVReturnData result = internalRacomNfc.getNfc().writeSingleBlock(null, 0, new byte[]{0x0A,0x0B,0x0C,0x0D});
            if(!NFCVErrorCode.ANSWER_OK.equals(result.getStatus())) {
                return;
            }

            NFCVBlockRead nfcr = internalRacomNfc.getNfc().readMultipleBlock(null, 0, 1);
            byte[] data = nfcr.getBlockData();
            System.out.println(Raw.ByteArrayTohexString(data, data.length));

        } catch (Exception e) {
            Exceptions.printStackTrace(e);
        } finally {
            cr95hf.disconnect();
            System.exit(0);
        }


    }
}
