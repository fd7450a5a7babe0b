/*
 * Checked exception holding just a message, with no extra state.
 */
package ru.ixravik.delta.psd.nsi.exception;

public class NsiCoException extends Exception {
	public NsiCoException(String msg) {
		super(msg);
	}
}
