package com.dradelio.raapi;

/** Global transfer progress, in work units (usually bytes sent or read). */
public class Racom {

    public static int currentProgress;
}
