package com.dradelio.raapi;

/** Receives the lines a user types into an output window. */
public interface RaOutWindowCallback {

    void userEnteredText(String answer);
}
