package com.dradelio.raapi;

/** A device whose locations are uploaded through a segment buffer. */
public interface DeviceSegmentUpload {

    /** -1 = no segments; otherwise the segment control-byte address. */
    int segmentUseForEEProm(String description);

    int segmentBufferSize();
}
