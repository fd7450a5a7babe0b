/*
 * Unchecked exception with no declared constructors, so instances carry no message or cause.
 */
package ru.ixravik.delta.exception;

public class StopQueryException extends RuntimeException {
	
	private static final long serialVersionUID = 7691057262294310215L;

}
