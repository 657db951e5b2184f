package com.dradelio.raapi;

import java.io.PrintWriter;

/** An output window with an output and an error stream. */
public interface RaInputOutput {

    PrintWriter getOut();

    PrintWriter getErr();
}
