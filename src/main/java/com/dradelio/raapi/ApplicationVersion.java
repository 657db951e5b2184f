package com.dradelio.raapi;

/** Host service giving module versions. */
public interface ApplicationVersion {

    /** Version {major, minor, revision} of the module. */
    byte[] getModuleVersion(String codeName);
}
