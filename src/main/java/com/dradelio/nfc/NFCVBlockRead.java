package com.dradelio.nfc;

/** Answer to Read Multiple Blocks: the block bytes. */
public class NFCVBlockRead extends NFCVReturnData {

    NFCVBlockRead(byte[] answer) {
        super(answer);
    }

    public byte[] getBlockData() {
        return tagData();
    }
}
