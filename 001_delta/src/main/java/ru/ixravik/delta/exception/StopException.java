/*
 * Unchecked exception: the cause constructor logs an error as soon as it is built, while the
 * message constructor only stores the text.
 */
package ru.ixravik.delta.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.StackTrace;

public class StopException extends RuntimeException {
	
	private static final Logger log = LoggerFactory.getLogger(StopException.class);

	private static final long serialVersionUID = 2598218561462553297L;
	
	public StopException(Throwable cause) {
		super(cause);
		// The class name from StackTrace's depth-4 element, with its package prefix dropped,
		// labels the logged trace.
		StackTraceElement stackTraceElement = StackTrace.getStackTraceElement(4);
		String fullClassName = stackTraceElement.getClassName();
		String className =
		    fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
		log.error(StackTrace.getPrintStackTrace(cause, className));
	}

	public StopException(String message) {
		super(message);
	}

}
