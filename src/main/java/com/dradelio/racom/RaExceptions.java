package com.dradelio.racom;

import org.openide.util.Exceptions;

public class RaExceptions {

	/**
	 * Prints the stack trace through the NetBeans exception handler when available,
	 * otherwise to the console.
	 * @param ex The exception to print.
	 */
	public static void printStackTrace(final Throwable ex) {
		try {
			// Probing first means a missing NetBeans class falls back to the console instead of
			// failing.
			Class.forName("org.openide.util.Exceptions");
			Exceptions.printStackTrace(ex);
		} catch (final ClassNotFoundException e) {
			ex.printStackTrace(); //NOSONAR
		}
	}

}
