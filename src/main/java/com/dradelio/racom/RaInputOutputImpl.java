/*
 * Console implementation of RaInputOutput. getOut and getErr return writers on System.out and
 * System.err, created once per instance and flushing automatically on println, printf and format.
 */
package com.dradelio.racom;

import com.dradelio.raapi.RaInputOutput;

import java.io.PrintWriter;

/**
 * Console fallback used when no RAIOProvider is registered.
 */
public class RaInputOutputImpl implements RaInputOutput {
    private final PrintWriter out = new PrintWriter(System.out, true);
    private final PrintWriter err = new PrintWriter(System.err, true);

    @Override
    public PrintWriter getOut() {
        return out;
    }

    @Override
    public PrintWriter getErr() {
        return err;
    }
}
