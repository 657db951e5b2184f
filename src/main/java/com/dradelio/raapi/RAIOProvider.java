package com.dradelio.raapi;

/** Host service for output windows and the status line. */
public interface RAIOProvider {

    RaInputOutput getIO(String name, boolean newIO);

    /** Routes lines the user types in the window to the callback. */
    void runOutputWindow(RaInputOutput io, RaOutWindowCallback callback);

    void openIfClosed(String name, RaInputOutput io);

    void setStatusLineText(String text);
}
