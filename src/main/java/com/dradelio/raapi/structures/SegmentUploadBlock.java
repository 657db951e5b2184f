package com.dradelio.raapi.structures;

import java.util.Arrays;

/**
 * Segment buffer of a segment-upload device: byte 0 control byte (bits 0-5 map index, bit 6 erase
 * map, bit 7 buffer to map), then the buffer bytes.
 */
public class SegmentUploadBlock extends RaStructure {

    private static final int INDEX_MASK = 0x3F;
    private static final int ERASE_MAP = 0x40;
    private static final int BUFFER_TO_MAP = 0x80;

    private void setControl(int mask, int value) {
        data[0] = (byte) ((data[0] & ~mask) | (value & mask));
    }

    public void setMapIndex(int mapIndex) {
        setControl(INDEX_MASK, mapIndex);
    }

    public void setEraseMap(boolean eraseMap) {
        setControl(ERASE_MAP, eraseMap ? ERASE_MAP : 0);
    }

    public void setBufferToMap(boolean bufferToMap) {
        setControl(BUFFER_TO_MAP, bufferToMap ? BUFFER_TO_MAP : 0);
    }

    public byte getControlByte() {
        return data[0];
    }

    /** Copies the record into the buffer; bytes beyond the record are cleared. */
    public void setMapData(byte[] mapData) {
        Arrays.fill(data, 1, data.length, (byte) 0);
        System.arraycopy(mapData, 0, data, 1, Math.min(mapData.length, data.length - 1));
    }

    public byte getMapData(int index) {
        return data[1 + index];
    }

    /** A copy of the buffer. */
    public byte[] getMapData() {
        return Arrays.copyOfRange(data, 1, data.length);
    }
}
