package com.dradelio.raapi.models;

/** Hub answer carrying only a success flag. */
public class SuccessResponse {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
