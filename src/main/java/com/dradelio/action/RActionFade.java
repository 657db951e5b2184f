package com.dradelio.action;

/**
 * A fade: CAN instruction 1 (up), 2 (down) or 50 (direction in bit 0 of d1).
 */
public class RActionFade extends RAction {
}
