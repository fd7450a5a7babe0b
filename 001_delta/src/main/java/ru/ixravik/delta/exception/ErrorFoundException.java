/*
 * Unchecked exception that carries only a caller-supplied message, with no cause.
 */
package ru.ixravik.delta.exception;

public class ErrorFoundException extends RuntimeException {

	private static final long serialVersionUID = 1212782356154082350L;

	public ErrorFoundException(String message) {
		super(message);
	}

}
