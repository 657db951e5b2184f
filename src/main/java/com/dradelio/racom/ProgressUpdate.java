/*
 * Callback that takes one int amount for the current progress.
 */
package com.dradelio.racom;

public interface ProgressUpdate {

	void setProgressNow(final int amount);
	
	
}
