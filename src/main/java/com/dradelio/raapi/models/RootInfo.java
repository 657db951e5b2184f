package com.dradelio.raapi.models;

/** The hub's root info; version is dotted, e.g. "3.1.7". */
public class RootInfo {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
