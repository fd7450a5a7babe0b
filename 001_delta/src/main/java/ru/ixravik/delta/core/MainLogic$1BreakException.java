package ru.ixravik.delta.core;

/** Исключение - прерывание из LAMBDA */
class MainLogic$1BreakException extends RuntimeException {
	private static final long serialVersionUID = 3892932815871806574L;
	/**
	 * Holds the MainLogic instance in effect when the break was raised.
	 */
	final MainLogic mainLogic;
	/**Исключение - прерывание из LAMBDA*/
	MainLogic$1BreakException(final MainLogic mainLogic) {
		super();
		this.mainLogic = mainLogic;
	}
}
