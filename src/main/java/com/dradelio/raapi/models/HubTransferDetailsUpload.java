package com.dradelio.raapi.models;

/** Body of the hub's device memory upload call: the download details plus the bytes to write. */
public class HubTransferDetailsUpload extends HubTransferDetailsDownload {

    private byte[] uploadData;

    public byte[] getUploadData() {
        return uploadData;
    }

    public void setUploadData(byte[] uploadData) {
        this.uploadData = uploadData;
    }
}
