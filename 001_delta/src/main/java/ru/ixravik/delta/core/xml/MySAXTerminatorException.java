/*
 * Raised by MyContentX when the element count exceeds its set maximum.
 */
package ru.ixravik.delta.core.xml;

import org.xml.sax.SAXException;

public class MySAXTerminatorException extends SAXException {
	private static final long serialVersionUID = -7775570425829131200L;

	public MySAXTerminatorException(String s) {
		super(s);
	}
}
