/*
 * Checked exception whose only constructor takes a message string and no cause.
 */
package ru.ixravik.delta.foiv.common.utility.exception;

@SuppressWarnings("serial")
public class PropException extends Exception {
	public PropException(String message) {
		super(message);
	}
}
