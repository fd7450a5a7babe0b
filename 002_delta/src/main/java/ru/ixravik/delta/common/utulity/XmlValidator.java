/*
 * Compiles one or more XSD sources into a JAXP Validator and checks XML streams against it,
 * collecting every warning, error and fatal error in an attached XmlErrorHandler instead of
 * stopping at the first. All getValidator overloads lead to the private constructor, which builds
 * the schema and handler once. checkXml then clears the handler's list, validates, and reports
 * validity as that list being empty. isErrors and getErrors read the same list until the next
 * check. Because the list lives in the shared handler, one instance serves only one check at a
 * time.
 */
package ru.ixravik.delta.common.utulity;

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

import ru.ixravik.delta.common.utulity.exception.XmlCheckException;

public class XmlValidator {

	private Validator validator = null;
	private Logger logger = null;
    private String prefix = null;
	
    public static XmlValidator getValidator(InputStream xsd) throws XmlCheckException {
        return getValidator(xsd, null, null);
    }

    public static XmlValidator getValidator(InputStream xsd, Logger logger) throws XmlCheckException {
        return getValidator(xsd, logger, null);
    }

    public static XmlValidator getValidator(InputStream xsd, Logger logger, String prefix) throws XmlCheckException {
        return getValidator(new StreamSource(xsd), logger, prefix);
    }

    public static XmlValidator getValidator(Source xsdSource, Logger logger, String prefix) throws XmlCheckException {
        return getValidator(new Source[] {xsdSource}, logger, prefix);
    }

    public static XmlValidator getValidator(Source xsdSources[], Logger logger, String prefix) throws XmlCheckException {
        return new XmlValidator(xsdSources, logger, prefix);
    }

    private XmlValidator(Source xsdSources[], Logger logger, String prefix) throws XmlCheckException {
        this.logger = logger;
        this.prefix = prefix;
        if( logger!=null && logger.isDebugEnabled() ) {
        	for( Source src:xsdSources ) {
        		// Runs only at debug level, since it queries each schema stream for its size.
        		logger.debug("{}XmlValidator: xsd '{}' size~ {}", getLogPrefix(), src.getSystemId(), getIsAvailable( ((StreamSource) src).getInputStream() ));
        	}
        }
        try {
            SchemaFactory factory =  SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // Passing all sources to newSchema compiles them into one schema, so a document can be
            // checked against types spread over several XSDs.
            validator =  factory.newSchema( xsdSources ).newValidator();
            //validated documents may not pull in external DTDs or entities
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // The handler records problems without throwing, so validation continues past errors;
            // prefix labels the messages it logs.
            validator.setErrorHandler( new XmlErrorHandler(logger, prefix ) );
        } catch (SAXException e) {
            // A SAXException here means the XSD itself could not be compiled; any other failure,
            // such as an unsupported property, gets a separate message.
            throw new XmlCheckException("Некорректная XSD-схема: "+e.getMessage());
        } catch (Exception e) {
            throw new XmlCheckException("Ошибка создания схемы: "+e.getMessage());
        }
    }
    
    public boolean checkXml(InputStream isXml, String nameXml) throws XmlCheckException {
        if(validator==null ) throw new XmlCheckException("Ошибка инициализации");
        
        if( logger!=null && logger.isDebugEnabled() ) {
     		logger.debug("{}checkXml: xml '{}' size~ {}", getLogPrefix(), nameXml, getIsAvailable( isXml ));
        }

        XmlErrorHandler xer = (XmlErrorHandler) validator.getErrorHandler();
        // Without this, problems recorded for a previous document would make this one look
        // invalid.
        xer.reset(); //reset before error accumulating
        try {
            // nameXml becomes the system id, which names the document in parser messages and
            // serves as the base for relative references.
            validator.validate(new StreamSource( isXml, nameXml ));
        } catch (SAXException e) {
            // A SAXException escaping validate means validation was aborted; problems recorded
            // before that point stay readable through getErrors.
            throw new XmlCheckException("Ошибка разбора XML: "+e.getMessage());
        } catch (Exception e) {
            throw new XmlCheckException("Некорректный XML: "+e.getMessage());
        }
        
        // Warnings count too, so any recorded entry makes this false.
        return xer.isValid();
    }
    
    public boolean isErrors() {
        return ((XmlErrorHandler) validator.getErrorHandler()).isErrors();
    }

    public List<String> getErrors() {
        return ((XmlErrorHandler) validator.getErrorHandler()).getErrors();
    }
    
    /**
     * available() only estimates the bytes readable without blocking, hence size~ in the log; it
     * does not consume the stream. -1 stands for an IOException.
     */
    private int getIsAvailable(InputStream is) {
    	int aval = -1;
    	try {
    		aval = is.available();
    	}catch (IOException e) {
    	}
    	return aval;
    }
    
    private String getLogPrefix() {
    	// For example, prefix loader gives "loader: ", and a null prefix gives an empty string.
    	return prefix==null ? "" : prefix+": ";
    }
    
    /**
     * Stores each reported problem with its level letter (W, E or F) and position, and logs it at
     * the moment it is reported.
     */
    public static class XmlErrorHandler implements ErrorHandler {
        private final List<ErrorDesc> errorList;
        
        private Logger log = null;
        private String source = null;

        public XmlErrorHandler(Logger logger, String source) {
            errorList = new ArrayList<>();
            log = logger;
            this.source = source;
        }
        
        public void reset() {
            errorList.clear();
        }

        public boolean isErrors() {
            return !errorList.isEmpty();
        }
        
        public boolean isValid() {
            return errorList.isEmpty();
        }
        
        public List<String> getErrors() {
            // The texts omit the level letter.
            return errorList.stream().map(ErrorDesc::getError).collect(Collectors.toList());
        }

        @Override
        public void warning(SAXParseException exception) {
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
            // SAXParseException gives -1 for a line or column it does not know, and that -1
            // appears in the text as is.
            ErrorDesc error = new ErrorDesc(level, exception.getLineNumber(), exception.getColumnNumber(), exception.getMessage() );
            errorList.add(error);
            if( log!=null ) {
                // Every problem is logged at warn level whatever its severity, prefixed with
                // source when one is given.
                log.warn("{}{}", source==null ? "" : source+": ", error.getError());
            }            
        }
        
        static class ErrorDesc {
            /**
             * Example: getError gives "Строка 12, позиция 7: msg", and getErrorWithLevel gives "E:
             * Строка 12, позиция 7: msg".
             */
            static final String ERR_MSG_TMPL = "Строка %s, позиция %s: %s";
            static final String ERR_MSG_TMPL_WITH_LEVEL = "%s: Строка %s, позиция %s: %s";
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
    }
    
}
