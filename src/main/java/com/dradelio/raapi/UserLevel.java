package com.dradelio.raapi;

/** Level of detail the user wants to see. */
public enum UserLevel {
    EXPERT
}
