/*
 * Empty class with no fields or methods.
 */
package com.dradelio.racom;

public class RActionBus {
		
}
