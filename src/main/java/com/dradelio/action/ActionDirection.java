package com.dradelio.action;

/** Direction of an action event. */
public enum ActionDirection {
    INPUT
}
