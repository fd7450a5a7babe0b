/*
 * Unchecked exception whose only state is the message passed by the caller.
 */
package ru.ixravik.delta.exception;

public class WarningException extends RuntimeException {

	private static final long serialVersionUID = -3528202150391113236L;
	
	public WarningException(String message) {
		super(message);
	}

}
