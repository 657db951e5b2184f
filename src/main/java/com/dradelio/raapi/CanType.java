package com.dradelio.raapi;

/**
 * Wired device types by CAN (type, subtype). A null subtype stands for every subtype of the type.
 * toString() is the name Device.isType matches.
 */
public enum CanType {
    /** The bridge itself: type 1, subtype 2. */
    Bridge(1, 2),
    WIRED_DIN_DLI(10, 1),
    RSR_DMX(11, 1),
    RSR_DALI(11, 2),
    RMR_DMX(12, 1),
    WMR_DMX(13, 1),
    RCI_4L(14, 1),
    RCI_7M(14, 2),
    RNC_XXX(15, null);

    private final int type;
    private final Integer subType;

    CanType(int type, Integer subType) {
        this.type = type;
        this.subType = subType;
    }

    public int getType() {
        return type;
    }

    public Integer getSubType() {
        return subType;
    }
}
