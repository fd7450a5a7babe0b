/*
 * Unchecked exception with one fixed message text; callers cannot supply their own.
 */
package ru.ixravik.delta.exception;

public class UnexpectedException extends RuntimeException {

	private static final long serialVersionUID = -3468330175247179244L;

	public UnexpectedException() {
		super("Неожиданное прерывание. Обратитесь к разработчику");
	}

}
