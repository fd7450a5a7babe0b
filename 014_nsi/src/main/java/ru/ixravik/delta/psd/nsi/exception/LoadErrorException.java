/*
 * Checked exception that carries only a message and adds no fields.
 */
package ru.ixravik.delta.psd.nsi.exception;

public class LoadErrorException extends Exception {
	public LoadErrorException(String msg) {
		super(msg);
	}
}
