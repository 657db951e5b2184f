package com.dradelio.raapi.models;

/** Answer of the hub's device memory transfers; resultData holds the bytes read. */
public class HubTransferResult {

    private boolean success;
    private byte[] resultData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public byte[] getResultData() {
        return resultData;
    }

    public void setResultData(byte[] resultData) {
        this.resultData = resultData;
    }
}
