/*
 * Static XML utilities: they build namespace-aware parsers and factories with external DTD and
 * schema access turned off, canonicalize files with Apache XML Security, apply XSLT, validate
 * against XSD, and pull single facts out of report or schema files. The whitespace-stripping
 * canonicalization first pipes the input through a filtering SAX handler into an in-memory buffer,
 * then canonicalizes that buffer. The fact-reading methods all go through readReportFile, which
 * parses a plain file or the first xml entry of a zip. Their handlers end the parse early by
 * throwing StopSAXException with the answer, and the caller catches it and unpacks the value. The
 * canonicalize and xSLT methods report failure as a message string and success as an empty string.
 */
package ru.ixravik.delta.core.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.MetaDAO;
import ru.ixravik.delta.core.services.FileInfoPage;
import ru.ixravik.delta.core.services.FileInfoPageText;
import ru.ixravik.delta.core.services.FileInfoPageXsd;
import ru.ixravik.delta.core.services.FileStorage;
import ru.ixravik.delta.exception.UnexpectedException;

public class XMLHelper {
	
	private final static Logger log = LoggerFactory.getLogger(XMLHelper.class);
	
	/**
	 * Used as a non-local return from SAX callbacks: the handler throws it, the parse aborts, and
	 * the caller catches it. The value is an Integer, a Boolean or a String depending on the
	 * caller, and readReportFile throws it with a String when a zip holds no xml entry.
	 */
	private static class StopSAXException extends SAXException {
		private final Object value;
		private StopSAXException(final Object value) {
			this.value = value;
		}
	}

	/**
	 * When true, the standard JAXP lookup chooses the implementation. When false, the JDK's
	 * built-in XSLTC implementation class is named directly.
	 */
	private static TransformerFactory getTransformerFactory(boolean defaultInstance) {
		final TransformerFactory transformerFactory;
		if (defaultInstance) {
			transformerFactory = TransformerFactory.newInstance();
		} else {
			transformerFactory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
		}
		return transformerFactory;
	}

	/**
	 * Xalan
	 */
	public static TransformerFactory getTransformerFactoryXalan() {
		return getTransformerFactory(false);
	}
	
	public static TransformerFactory getTransformerFactoryDefault() {
		return getTransformerFactory(true);
	}

	/**
	 * Per JAXP, an empty string for these properties permits no protocol, so external schema and
	 * DTD references cannot be fetched.
	 */
	public static SchemaFactory getSchemaFactory() throws SAXNotRecognizedException, SAXNotSupportedException {
		final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		return schemaFactory;
	}

	/**
	 * Namespace awareness is what fills the uri argument of startElement, which getXmlNsFromXml
	 * returns.
	 */
	public static SAXParser getSAXParser() throws ParserConfigurationException, SAXException {
		final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		saxParserFactory.setNamespaceAware(true);
		final SAXParser parser = saxParserFactory.newSAXParser();
		parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		parser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		return parser;
	}

	/**
	 * Uses the same empty-string access restrictions as the SAX and schema factories, here on the
	 * DOM factory.
	 */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		return documentBuilderFactory.newDocumentBuilder();
	}

	/**
	 * Канонизация
	 * @param inFile - путь к файлу для канонизации
	 * @param outFile - полученный файл с канонизированным текстоом
	 * @param algorithm - алгоритм
	 * @return пустая строка при успехе, иначе текст ошибки
	 */
	public static String canonicalize(final String inFile, final String outFile, final String algorithm) {
		// The whole input file is read into memory and then handed to the private overload.
		// Exceptions from opening or reading the file come back as their message instead of being
		// thrown.
		try (
				InputStream inputStream = new FileInputStream(inFile);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()
				){
			inputStream.transferTo(byteArrayOutputStream);
			return canonicalize(byteArrayOutputStream, outFile, algorithm);
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Канонизация
	 * http://www.w3.org/2001/10/xml-exc-c14n#WithComments
	 * @param inFile - путь к файлу для канонизации
	 * @param outFile - полученный файл с канонизированным текстоом
	 * @return пустая строка при успехе, иначе текст ошибки
	 */
	public static String canonicalize(final String inFile, final String outFile) {
		// Defaults to exclusive canonicalization with comments kept.
		return canonicalize(inFile, outFile, "http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
	}
	
	/**
	 * Канонизация - без текстовых узлов из одних пробелов
	 * @param inFile - путь к файлу для канонизации
	 * @param outFile - полученный файл с канонизированным текстоом
	 * @param algorithm - алгоритм
	 * @return пустая строка при успехе, иначе текст ошибки
	 */
	public static String canonicalizeTruncated(final String inFile, final String outFile, final String algorithm) {
		// truncateXML removes whitespace-only text, indentation and the declaration first. Its
		// parse or configuration failures are returned as a message like the other failures.
		try {
			return canonicalize(truncateXML(inFile), outFile, algorithm);
		} catch (Exception e) {
			return e.getMessage();
		}	
	}

	/**
	 * Канонизация - без текстовых узлов из одних пробелов
	 * @param inFile - путь к файлу для канонизации
	 * @param outFile - полученный файл с канонизированным текстоом
	 * @return пустая строка при успехе, иначе текст ошибки
	 */
	public static String canonicalizeTruncated(final String inFile, final String outFile) {
		return canonicalizeTruncated(inFile, outFile, "http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
	}
	
	/**
	 * XSLT
	 * @return пустая строка при успехе, иначе текст ошибки
	 */
	public static String xSLT(final String inFile, final String outFile, final String xsltFile) {
		// The output file is opened before the stylesheet is compiled, so it is created even when
		// the transform later fails.
		try (
				InputStream inStream = new FileInputStream(inFile);
				OutputStream outStream = new FileOutputStream(outFile);
				InputStream xsltStream = new FileInputStream(xsltFile);
				) {
			getTransformerFactoryDefault().newTransformer(new StreamSource(xsltStream)).transform(new StreamSource(inStream), new StreamResult(outStream));
		} catch (Exception e) {
			return e.getMessage();
		}
		return "";
	}

	/**
	 * Проверка на соответствие schemaFile
	 * Ошибки валидации сохранятся в списке в {@code FileInfoPageXsd}
	 * @param tempPath - рабочий каталог
	 * @param xsdValidateError - получает {@code FileInfoPageXsd} при ошибках валидации
	 * @param xmlFile - сохраняет xml и возвращает количество строк
	 */
	public static String validateSchemaXSD(final String schemaFile, final String fileName, final String xmlns, final String okud, final File tempPath, final Consumer<FileInfoPage> xsdValidateError, BiFunction<String, String, Integer> xmlFile) {
		// Результат
		final FileInfoPageXsd pageXsd = new FileInfoPageXsd(tempPath, xmlns, okud);
		// pageXsd is created outside the try so that both catch blocks and the callback step after
		// them can record into it and read it.
		try (InputStream inputStream = new FileInputStream(fileName);) {
			final SchemaFactory schemaFactory = getSchemaFactory();
			// Secure processing is switched off on this factory before the schema file is
			// compiled.
			schemaFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, false);
			final Schema schema = schemaFactory.newSchema(new File(schemaFile));
			final Validator validator = schema.newValidator();
			
			// The handler records errors instead of throwing them, so validation continues past
			// the first invalid spot and collects every error with its line and column. Warnings
			// are ignored.
			validator.setErrorHandler(new ErrorHandler () {
				
				@Override
				public void warning(SAXParseException exception) throws SAXException {
					// ничего не делаем, т.к. на предупрежения валидация не завершается
				}
				
				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
					save(exception);
				}

				@Override
				public void error(SAXParseException exception) throws SAXException {
					save(exception);
				}
				
				private void save(final SAXParseException e) {
					pageXsd.add(e.getLineNumber(), e.getColumnNumber(), e.getMessage());					
				}
				
			});
			
			validator.validate(new StreamSource(inputStream));
		} catch (FileNotFoundException e) {
			log.error("validateSchemaXSD.error: {}", e.getMessage());
			return e.getMessage();
		} catch (Exception e) {
			// A fatal error that ends validate with an exception was already recorded by the
			// handler, so the check prevents a second entry. Line and column -1 mark a message
			// that has no position.
			if (!pageXsd.isError()) {// Ошибка не от валидации, а из-за чего-то еще
				pageXsd.add(-1, -1, e.getMessage());
			}
			// On this path the xml is stored here through FileStorage and its line count is taken.
			// The parameter is then nulled so the callback step below does not store it a second
			// time.
			if (xmlFile != null) {
				// xml уже сохранен здесь, повторно не сохраняем
				xmlFile = null;
				final FileInfoPageText fileInfoPageText = FileInfoPageText.createXml(pageXsd.getXmlFileId(), fileName, new File(fileName).getName());
				FileStorage.putFileInfoStorage(fileInfoPageText);
				pageXsd.setXmlLines(fileInfoPageText.getSize());
			}
		}
		
		// The callbacks run only when a consumer was given and errors exist, so on a clean
		// validation xmlFile is never called. xmlFile gets the page's file id and the xml path and
		// returns the line count.
		if (xsdValidateError != null && pageXsd.isError()) {
			xsdValidateError.accept(pageXsd);
			if (xmlFile != null) {
				pageXsd.setXmlLines(xmlFile.apply(pageXsd.getXmlFileId(), fileName));
			}
		}
		
		return pageXsd.getResult();
	}

	/**
	 * Получить пространство именний из XML
	 */
	public static String getXmlNsFromXml(final String fileName) throws Exception {
		// The first startElement is always the root, so the result is the root element's namespace
		// URI. With namespace awareness on, this is an empty string when the root is unqualified.
		try {
			readReportFile(fileName, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					throw new StopSAXException(uri);
				}
			});
		} catch (StopSAXException result) {
			return (String) result.value;
		}
		
		return null;
	}

	/**
	 * Parts 2 and 3 of the colon-split value form the name. For example "urn:x:form1:v2" splits
	 * into four parts and gives "cbr_form1_v2.xsd". Fewer than four parts throws, and null or
	 * empty input returns null.
	 */
	public static String getXsdFileNameFromXmlNs(final String xmlns) throws Exception {
		if (xmlns != null && !xmlns.isEmpty()) {
			final String[] attr = xmlns.split(":");
			if (attr.length > 3) {
				return "cbr_"+attr[2]+"_"+attr[3]+".xsd";
			} else {
				throw new Exception("Неверный формат атрибута xmlns='" + xmlns + "'");
			}
		}
		return null;
	}

	public static String getPathNameXSD(final String fileNameXSD) {
		// Resolves the name inside the "xsd" subdirectory of the configured forms-list path.
		return Paths.get(Config.getFormsListPath().getPath(), "xsd", fileNameXSD).toString();
	}

	/**
	 * Требуется ли файл контроля?
	 */
	public static boolean isRequiredProtocolControl(final String fileName) throws Exception {
		try {
			readReportFile(fileName, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// Elements are scanned until one has name="ПротоколКонтроля". A minOccurs of 1,
					// the default when it is left out, gives true and any other number gives false.
					// If no element matches, the parse runs to the end and the method returns false.
					if ("ПротоколКонтроля".equals(attributes.getValue("name"))) {
						throw new StopSAXException(Integer.valueOf(Objects.requireNonNullElse(attributes.getValue("minOccurs"), "1")) == 1);
					}
				}
			});
		} catch (StopSAXException result) {
			// The handler's Boolean is unboxed here. A false result also comes from a full parse
			// that finds no matching element.
			return (boolean) result.value;
		}
		
		return false;
	}

	/**
	 * Признак подписантов формы (FormSign) по ОКУД и дате отчета из корневого элемента
	 */
	public static int getFormSign(final String fileName) throws Exception {
		try {
			readReportFile(fileName, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// Only the root element is examined: every branch throws, so the parse never
					// gets past it. The form code is looked up under ОКУД, then КодФормы, then
					// Кодформы, and where keeps the attribute name that was used for the error
					// text.
					final String date = attributes.getValue("ОтчДата");
					String where = "ОКУД";
					String okud = attributes.getValue("ОКУД");
					
					if (okud == null) {
						where = "КодФормы";
						okud = attributes.getValue("КодФормы");
						if (okud == null) {
							where = "Кодформы";
							okud = attributes.getValue("Кодформы");
						}
					}
					
					if (date != null && !date.isEmpty() && okud != null && !okud.isEmpty()) {
						final String result;
						try {
							// Selects ARRCODE from the FormSign row for this code. That row must
							// carry the latest b_date on or before the report date among all
							// FormSign rows for the code, and must also not be named '$empty$'.
							result = MetaDAO.queryString("select lfs.ARRCODE from ldv_fin_string lfs where lfs.strcode=? and lfs.code='FormSign' and lfs.name<>'$empty$' and lfs.b_date=(select max(b_date) from ldv_fin_string lfs2 where lfs2.code=lfs.code and lfs2.strcode=lfs.strcode and lfs2.b_date<=?)"
									, okud
									, MetaDAO.toDateSql(date));
						} catch (ParseException e) {
							throw new StopSAXException(e.getMessage());						
						}
						if (result.isEmpty()) {
							throw new StopSAXException(String.format("Для %s '%s' на '%s' подписанты не найдены", where, okud, date));
						} else {
							throw new StopSAXException(Integer.valueOf(result));
						}
					} else {
						throw new StopSAXException("ОКУД/КодФормы/Кодформы и ОтчДата не найдены");
					}
				}
			});
		} catch (StopSAXException result) {
			// An Integer is the sign value. A String is an error message and is rethrown as a
			// checked Exception.
			if (result.value instanceof Integer) {
				return (int) result.value;
			} else {
				throw new Exception((String) result.value);
			}
		}
	
		// Reached only if the parse finishes without reporting any element.
		throw new UnexpectedException();
	}

	/**
	 * Получить дату отчета
	 */
	public static String getReportDate(final String fileName) throws Exception {
		try {
			readReportFile(fileName, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// The root element's ОтчДата attribute is returned, or null when the root
					// lacks it.
					throw new StopSAXException(attributes.getValue("ОтчДата"));
				}
			});
		} catch (StopSAXException result) {
			return (String) result.value;
		}
	
		throw new UnexpectedException();
	}

	public static XsdParser parseXsdSchema(final String fileName) throws Exception {
		// Unlike the other readers, this one parses the whole file and collects its data into the
		// parser object.
		final XsdParser parser = new XsdParser();
		readReportFile(fileName, parser.getContentHandler());
		return parser;
	}

	public static String getJsonSimpleType(final String fileName) throws Exception {
		return parseXsdSchema(fileName).getJSON();
	}

	/**
	 * обработать все файлы в {@code pathName}
	 */
	public static List<String> getUnsupportDataType(final String pathName) throws Exception {
		// One set is shared across all files, so a type that appears in several files is listed
		// once. A file that fails to parse is logged and skipped, and the remaining files are
		// still read. The result is sorted.
		final Set<String> set = new HashSet<>();
		try (Stream<Path> list = Files.list(Paths.get(pathName))) {
			list.forEach(p -> {
				try {
					readReportFile(p.toString(), XsdParser.getContentHandlerForDataType(set));
				} catch (ParserConfigurationException | SAXException | IOException e) {
					log.error("fileName='{}'; error='{}'", p.toString(), e.getMessage());
				}
			});
		}
		
		final List<String> result = new ArrayList<>(set);
		Collections.sort(result);
		return result;
	}
	
	///////////////////////// Private methods //////////////////////////////////////	
	
	private static void readReportFile(final String fileName, final ContentHandler handler) throws ParserConfigurationException, SAXException, IOException {
		// A fresh parser is built for each call, so a handler never shares parser state with
		// another call.
		final SAXParser saxParser = getSAXParser();
		final XMLReader xmlReader = saxParser.getXMLReader();
		
		xmlReader.setContentHandler(handler);

		// Extensions are compared case-insensitively. Inside a zip, only the first entry with an
		// xml extension, in the archive's entry order, is parsed.
		if ("zip".equalsIgnoreCase(SysUtils.getExtension(fileName))) {
			try (ZipFile zipFile = new ZipFile(fileName)) {
				final Enumeration<? extends ZipEntry> e = zipFile.entries();
				while (e.hasMoreElements()) {
					final ZipEntry zipEntry = e.nextElement();
					if ("xml".equalsIgnoreCase(SysUtils.getExtension(zipEntry.getName()))) {
						xmlReader.parse(new InputSource(zipFile.getInputStream(zipEntry)));
						return;
					}
				}
			}
			// Reached only when the archive holds no xml entry. A String value here is caught by
			// the same catch blocks as a handler's result. The plain-file parse below therefore
			// runs only for names that are not .zip.
			throw new StopSAXException("В архиве не найден xml");
		}

		try (InputStream inputStream = new FileInputStream(fileName)) {
			xmlReader.parse(new InputSource(inputStream));
		}
	}

	/**
	 * Канонизация 
	 */
	private static String canonicalize(final ByteArrayOutputStream inByteArray, final String outFile, final String algorithm) {
		// The library is initialised lazily on first use, and later calls skip the init.
		if (!Init.isInitialized()) {
			Init.init();
		}

		try (OutputStream outputStream = new FileOutputStream(outFile);){
			// The whole buffered input is canonicalized in one call and written straight into the
			// output file.
			Canonicalizer.getInstance(algorithm)
			.canonicalize(inByteArray.toByteArray(), outputStream, false);
		} catch (Exception e) {
			return e.getMessage();
		}
		return "";		
	}

	/**
	 * Копия XML без отступов, без объявления и без текстовых узлов из одних пробелов
	 */
	private static ByteArrayOutputStream truncateXML(final String inFile) throws TransformerConfigurationException, ParserConfigurationException, SAXException, IOException {
		// An identity TransformerHandler serialises whatever SAX events it receives into the byte
		// buffer. The reader's handler below decides which events reach it.
		final SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		final TransformerHandler transformerSAXHandler = saxTransformerFactory.newTransformerHandler();
		
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		transformerSAXHandler.setResult(new StreamResult(byteArrayOutputStream));
		
		final Transformer xmlTransformer = transformerSAXHandler.getTransformer();
		// No indentation and no XML declaration are written, so the only whitespace left in the
		// output is what the filtered text itself contains.
		xmlTransformer.setOutputProperty(OutputKeys.INDENT, "no");
		xmlTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		
		final SAXParser saxParser = getSAXParser();
		final XMLReader xmlReader = saxParser.getXMLReader();
		// A relay handler forwards structure events unchanged and drops skipped entities,
		// processing instructions and ignorable whitespace. Comments reach a SAX reader only
		// through a LexicalHandler, and none is set here, so comments are not copied either.
		xmlReader.setContentHandler(new ContentHandler() {
			
			@Override
			public void setDocumentLocator(Locator locator) {
				transformerSAXHandler.setDocumentLocator(locator);
			}
			
			@Override
			public void startDocument() throws SAXException {
				transformerSAXHandler.startDocument();
			}
			
			@Override
			public void startPrefixMapping(String prefix, String uri) throws SAXException {
				transformerSAXHandler.startPrefixMapping(prefix, uri);
			}
			
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				transformerSAXHandler.startElement(uri, localName, qName, atts);
			}
			
			@Override
			public void skippedEntity(String name) throws SAXException {
			}
			
			@Override
			public void processingInstruction(String target, String data) throws SAXException {
			}
			
			@Override
			public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
				// игнорируем
			}
			
			@Override
			public void endPrefixMapping(String prefix) throws SAXException {
				transformerSAXHandler.endPrefixMapping(prefix);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				transformerSAXHandler.endElement(uri, localName, qName);
			}

			@Override
			public void endDocument() throws SAXException {
				transformerSAXHandler.endDocument();
			}
			
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// A chunk is forwarded only if it holds something besides whitespace, and then it
				// is passed untrimmed. For example, "\n    " is dropped while "  a " is forwarded
				// as "  a ". SAX may split one text node over several calls, and each chunk is
				// judged on its own.
				String chars = String.valueOf(ch, start, length);
				chars = chars.trim();
				if (chars.length()>0) {
					transformerSAXHandler.characters(ch, start, length);
				}
			}
		});

		try(InputStream inputStream = new FileInputStream(inFile);) {
			xmlReader.parse(new InputSource(inputStream));
		}
	
		// The buffer holds the complete output only after the parse has forwarded endDocument.
		return byteArrayOutputStream;
	}

}
