package ru.ixravik.delta.exception;

/**
 * Отмена выполнения пользователем (прерывание потока расчёта или отказ в диалоге)
 */
public class CancelByUserException extends RuntimeException {

	private static final long serialVersionUID = -2440539214587934551L;

	private static final String DEFAULT_MESSAGE = "Выполнение прервано пользователем";

	public CancelByUserException() {
		super(DEFAULT_MESSAGE);
	}

	public static String getDEFAULT_MESSAGE() {
		return DEFAULT_MESSAGE;
	}
}
