package com.dradelio.raapi;

/** Host user preferences. */
public interface UserPreferences {

    /** May be null. */
    UserLevel getUserLevel();

    /** true = treat hubs as bridges. */
    boolean isDisableHubProtocol();
}
