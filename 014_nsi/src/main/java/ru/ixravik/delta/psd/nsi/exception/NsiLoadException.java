/*
 * Checked exception whose only content is the message given.
 */
package ru.ixravik.delta.psd.nsi.exception;

public class NsiLoadException extends Exception {
	public NsiLoadException(String msg) {
		super(msg);
	}
}
