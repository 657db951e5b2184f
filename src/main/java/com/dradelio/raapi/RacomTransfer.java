package com.dradelio.raapi;

import java.io.IOException;

/** Chooses the route (control device and transfer option) of a memory transfer. */
public interface RacomTransfer {

    RacomTransferDetails getTransferDetails(boolean upload, RoomChannel roomChannel, TransferLocation location,
            TransferOption option, boolean askConnect)
            throws TransferFailException, SkippedTranferException, IOException;

    /** The control device ability a transfer option needs; null for CONTROL. */
    ControlDeviceAbility optionToControlDeviceAbility(TransferOption option);
}
