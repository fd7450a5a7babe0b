/*
 * Checked exception with an optional message; the empty constructor leaves the message null.
 */
package ru.ixravik.delta.foiv.process.base.exception;

public class WorkTicketException extends Exception {

	public WorkTicketException(String message) {
		super(message);
	}

	public WorkTicketException() {
	}

}
