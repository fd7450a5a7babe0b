/*
 * Reports recoverable and fatal parse errors alike as SAXException carrying line, column, public
 * id and message, so either one stops parsing.
 */
package ru.ixravik.delta.core.xml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Обработчик ошибок SAX: предупреждения пишутся в лог, ошибки прерывают разбор.
 */
public class SAXErrorHandlerImpl implements ErrorHandler {
	private final static Logger log = LoggerFactory.getLogger(SAXErrorHandlerImpl.class);

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		log.warn(exception.getMessage());
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
        // Recoverable errors are not continued past; they end parsing like fatal ones.
        throw new SAXException(getText(e));
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
        throw new SAXException(getText(e));
	}
	
	/**
	 * String.format prints a missing public id as "null", e.g. "строка=12; столбец=5;
	 * идентификатор='null'; текст='...'".
	 */
	private static String getText(SAXParseException exception) {
		return String.format("строка=%d; столбец=%d; идентификатор='%s'; текст='%s'"
				, exception.getLineNumber()
				, exception.getColumnNumber()
				, exception.getPublicId()
				, exception.getMessage());
	}
}
