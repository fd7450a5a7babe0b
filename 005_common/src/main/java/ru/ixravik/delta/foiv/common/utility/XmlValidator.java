/*
 * Compiles one or more XSD sources into a W3C XML Schema validator and checks XML streams against
 * it. Every warning, error and fatal error is collected through its own XmlErrorHandler rather
 * than stopping at the first problem. The getValidator overloads all lead to the private
 * constructor, which logs source sizes at debug level and installs the handler. checkXml clears
 * the handler, validates the stream, and reports validity as the absence of recorded messages,
 * which getErrors returns as formatted strings. The handler persists across calls on one instance,
 * so getErrors reflects only the most recent checkXml.
 */
package ru.ixravik.delta.foiv.common.utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import ru.ixravik.delta.foiv.common.utility.exception.XmlCheckException;

public class XmlValidator {

	private Validator validator = null;
	private Logger logger = null;
	/**
	 * When set, this text is prepended to this class's debug lines as "prefix: " and passed to the
	 * handler as its source label.
	 */
	private String prefix = null;
	
	public static XmlValidator getValidator(InputStream xsd)
	throws XmlCheckException		
	{
		return getValidator(xsd, null);
	}
	
	public static XmlValidator getValidator(InputStream xsd, Logger logger)
	throws XmlCheckException		
	{
		return getValidator(xsd, logger, null);
	}
	
	public static XmlValidator getValidator(InputStream xsd, Logger logger, String prefix)
	throws XmlCheckException		
	{
		// A StreamSource built from a bare stream has no system id, so the debug log shows null
		// for its name.
		return getValidator(new StreamSource(xsd), logger, prefix);
	}
	
	public static XmlValidator getValidator(Source xsdSource, Logger logger, String prefix)
	throws XmlCheckException		
	{
		return getValidator(new Source[] {xsdSource}, logger, prefix);
	}
	
	public static XmlValidator getValidator(Source[] xsdSources, Logger logger, String prefix)
	throws XmlCheckException		
	{
		return new XmlValidator(xsdSources, logger, prefix);
	}
	
	private XmlValidator(Source[] xsdSources, Logger logger, String prefix)
	throws XmlCheckException		
	{
		this.logger = logger;
		this.prefix = prefix;
		
		// With debug enabled the size is logged only for a StreamSource backed by a stream; other
		// sources are logged with size -1.
		if (logger != null && logger.isDebugEnabled()) {
			for (Source src : xsdSources) {
				// available() only estimates the bytes readable without blocking, hence the
				// "size~" label.
				logger.debug("{}XmlValidator: xsd '{}' size~ {}", getLogPrefix(), src.getSystemId(),
						(src instanceof StreamSource && ((StreamSource)src).getInputStream() != null) ? getIsAvailable(((StreamSource)src).getInputStream()) : -1);				
			}
		}
		
		try {
			SchemaFactory factory = SchemaFactory.newInstance( "http://www.w3.org/2001/XMLSchema" );
			// All sources are combined into one schema. A malformed schema raises SAXException and
			// goes to the first catch, and any other failure goes to the second.
			validator = factory.newSchema(xsdSources).newValidator();
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// The handler records problems instead of throwing them, so validation continues past
			// recoverable errors and gathers them all in one run.
			validator.setErrorHandler(new XmlErrorHandler(logger, prefix));
		} catch (SAXException e) {
			throw new XmlCheckException("Некорректная XSD-схема: "+ e.getMessage());
		} catch (Exception e) {
			throw new XmlCheckException("Ошибка создания схемы: "+ e.getMessage());
		}		
	}

	public boolean checkXml(InputStream isXml, String nameXml)
	throws XmlCheckException		
	{
		if (validator == null)
			throw new XmlCheckException("Ошибка инициализации");

		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("{}checkXml: xml '{}' size~ {}", getLogPrefix(), nameXml, getIsAvailable(isXml));				
		}
		
		// The cast holds because the constructor always installs an XmlErrorHandler.
		XmlErrorHandler xer = (XmlErrorHandler)validator.getErrorHandler();
		// Without this reset, messages from the previous document would remain and make a valid
		// document report false.
		xer.reset();
		
		try {
			// nameXml becomes the system id of the document being validated. A SAXException that
			// escapes validate becomes XmlCheckException, while problems the handler only records
			// come back through the return value.
			validator.validate(new StreamSource(isXml, nameXml));
		} catch (SAXException e) {
			throw new XmlCheckException("Ошибка разбора XML: "+ e.getMessage());
		} catch (Exception e) {
			throw new XmlCheckException("Некорректный XML: "+ e.getMessage());
		}

		// Warnings count as well, so a document that produced only a warning returns false.
		return xer.isValid();
	}

	public boolean isErrors() {
		return ((XmlErrorHandler)validator.getErrorHandler()).isErrors();
	}
	
	/**
	 * Messages carry no level letter, for example "Строка 3, позиция 15: text". The line and
	 * column are -1 when the parser cannot tell them.
	 */
	public List<String> getErrors() {
		return ((XmlErrorHandler)validator.getErrorHandler()).getErrors();
	}
	
	/**
	 * The result is -1 when available() throws.
	 */
	private int getIsAvailable(InputStream is) {
		int aval = -1;
		try {
			aval = is.available();
		} catch (IOException e) {
			// размер неизвестен, остаётся -1
		}			
		return aval;
	}
	private String getLogPrefix() {
		return prefix == null ? "" : prefix+": ";
	}
	
	
	
    /**
     * Collects every SAX callback into errorList and optionally logs it. It is public and static,
     * so it can be installed on another validator.
     */
    public static class XmlErrorHandler implements ErrorHandler {

    	static class ErrorDesc {
    		final static String ERR_MSG_TMPL = "Строка %s, позиция %s: %s";
    		/**
    		 * This adds the level letter in front, giving for example "E: Строка 3, позиция 15:
    		 * text", while getErrors uses the plain form.
    		 */
    		final static String ERR_MSG_TMPL_WITH_LEVEL = "%s: "+ERR_MSG_TMPL;
    		final String level;
    		final int line;
    		final int column;
    		final String message;
    		ErrorDesc(String level, int line, int column, String message) {
    			this.level = level;
    			this.line = line;
    			this.column = column;
    			this.message = message;
    		}
    		public String getError() {
    			return String.format(ERR_MSG_TMPL, line, column, message);
    		}
    		public String getErrorWithLevel() {
    			return String.format(ERR_MSG_TMPL_WITH_LEVEL, level, line, column, message);
    		}
    	}
    	
    	/**
    	 * The list is final and is emptied only by reset, so it keeps growing across documents
    	 * unless reset is called.
    	 */
    	private final List<ErrorDesc> errorList;
    	private Logger log = null;
    	private String source = null;
    	
    	public XmlErrorHandler(Logger logger, String source) {
    		this.errorList = new ArrayList<>();
    		this.log = logger;
    		this.source = source;
    	}
    	
    	public void reset() {
    		this.errorList.clear();
    	}
    	
    	public boolean isErrors() {
    		return !errorList.isEmpty();
    	}

    	public boolean isValid() {
    		return errorList.isEmpty();
    	}
    	
    	public List<String> getErrors(){
    		// A new list is built on each call, so later validation does not change a list already
    		// returned.
    		return errorList.stream().map(ej->ej.getError()).collect(Collectors.toList());
    	}

        @Override
        public void warning(SAXParseException exception)  {
            saveError("W", exception);
        }

        @Override
        public void error(SAXParseException exception) {
            saveError("E", exception);
        }

        @Override
        public void fatalError(SAXParseException exception) {
            saveError("F", exception);
        }
        
        private void saveError(String level, SAXParseException exception) {
            // SAXParseException gives -1 for an unknown line or column, and that value is stored
            // as is.
            ErrorDesc error = new ErrorDesc(level, exception.getLineNumber(), exception.getColumnNumber(), exception.getMessage());
            errorList.add(error);
            if (this.log != null) {
            	// Warnings, errors and fatal errors are all logged at warn level without their
            	// letter.
            	this.log.warn("{}{}",
            					this.source == null ? "" : this.source + ": ",
            					error.getError()
            				   );
            }
        }
        
    }

}
