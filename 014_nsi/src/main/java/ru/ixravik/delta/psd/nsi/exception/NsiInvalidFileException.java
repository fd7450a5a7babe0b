/*
 * Checked exception that only passes its message to Exception.
 */
package ru.ixravik.delta.psd.nsi.exception;

public class NsiInvalidFileException extends Exception {
	public NsiInvalidFileException(String msg) {
		super(msg);
	}
}
