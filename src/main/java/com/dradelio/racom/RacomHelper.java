/*
 * Looks up RacomInterface once and caches it; a null result is looked up again on the next call.
 */
package com.dradelio.racom;

import com.dradelio.raapi.RacomInterface;

import org.openide.util.Lookup;

public class RacomHelper {

	private static RacomInterface cache = null;

	public static RacomInterface get() {
		if (cache == null) {
			cache = Lookup.getDefault().lookup(RacomInterface.class);
		}
		return cache;
	}
}
