/*
 * Checked exception with an optional message; the empty constructor leaves the message null.
 */
package ru.ixravik.delta.foiv.process.base.exception;

public class ProcessManagerException extends Exception {

	public ProcessManagerException(String message) {
		super(message);
	}

	public ProcessManagerException() {
	}

}
