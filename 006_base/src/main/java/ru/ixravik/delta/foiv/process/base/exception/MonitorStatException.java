/*
 * Checked exception with an optional message; the empty constructor leaves the message null.
 */
package ru.ixravik.delta.foiv.process.base.exception;

public class MonitorStatException extends Exception {

	public MonitorStatException(String message) {
		super(message);
	}

	public MonitorStatException() {
	}

}
