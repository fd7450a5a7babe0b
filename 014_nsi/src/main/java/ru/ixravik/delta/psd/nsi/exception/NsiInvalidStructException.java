/*
 * Checked exception carrying a message and nothing else.
 */
package ru.ixravik.delta.psd.nsi.exception;

public class NsiInvalidStructException extends Exception {
	public NsiInvalidStructException(String msg) {
		super(msg);
	}
}
