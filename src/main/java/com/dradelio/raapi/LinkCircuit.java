package com.dradelio.raapi;

/** A circuit of a RAK box. */
public interface LinkCircuit {

    int getBox();

    int getCircuit();
}
