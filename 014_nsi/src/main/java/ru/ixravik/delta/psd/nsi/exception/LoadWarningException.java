/*
 * Checked exception with a message only, kept apart from the error case.
 */
package ru.ixravik.delta.psd.nsi.exception;

public class LoadWarningException extends Exception {
	public LoadWarningException(String msg) {
		super(msg);
	}
}
