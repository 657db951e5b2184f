package com.dradelio.action;

/**
 * A device at the action's room/channel entered setup.
 */
public class RActionSetupEntered extends RAction {
}
