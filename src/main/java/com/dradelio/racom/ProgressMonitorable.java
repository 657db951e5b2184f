/*
 * Lets an object hand out the RProgressHandle it reports progress through.
 */
package com.dradelio.racom;

import com.dradelio.raapi.RProgressHandle;

public interface ProgressMonitorable {

	RProgressHandle getProgressMonitor();
}
