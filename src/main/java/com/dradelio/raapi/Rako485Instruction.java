package com.dradelio.raapi;

/** Raklink instructions sent as RActionRaklinkRaw. */
public enum Rako485Instruction {
    /** Forwards a legacy CAN instruction (at most 0xF): data {d3, d2, room, instruction}. */
    LEGACY(16),
    /** Sets device, room and unique id. */
    SETID(249),
    CAN_WRITE_DISPLAY(54),
    /** Restart, data {0, 0xAA, 0x55, 0} as the CAN reset sub-command 244. */
    RESET(244);

    private final int instruction;

    Rako485Instruction(int instruction) {
        this.instruction = instruction;
    }

    public int getInstruction() {
        return instruction;
    }
}
