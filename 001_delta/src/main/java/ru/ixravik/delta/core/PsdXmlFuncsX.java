/*
 * Implements the XML functions of the scripting engine, which doFunc dispatches by CoreFunc value;
 * each returns "" on success and "Error" on failure. Output is written in one of two modes:
 * streamed through an XmlWriter opened by XMLOpenSax, or built as DOM documents held in
 * xmlDocsMap, where currentXml selects the active document and getDocPtr opens $ExFilePath$ on
 * demand when none is active. Input files are read either into a DOM and walked by parseNode,
 * driven by rules that XMLAddParseEl stores in a parse list in the data model, or streamed to a
 * MyContentX handler. The first xmlns seen decides whether a control protocol element, built from
 * database rows, must be inserted; writeControlProtocol then triggers it once at specific element
 * names. The clear method resets all of this shared state between runs.
 */
package ru.ixravik.delta.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.services.SupplierFormStatus;
import ru.ixravik.delta.core.utils.StringUtils;
import ru.ixravik.delta.core.xml.DomObject;
import ru.ixravik.delta.core.xml.MyContentToSave;
import ru.ixravik.delta.core.xml.MyContentX;
import ru.ixravik.delta.core.xml.MySAXTerminatorException;
import ru.ixravik.delta.core.xml.SAXErrorHandlerImpl;
import ru.ixravik.delta.core.xml.XMLHelper;
import ru.ixravik.delta.core.xml.XmlWriter;
import ru.ixravik.delta.exception.CancelByUserException;
import ru.ixravik.delta.exception.StopException;

/**
 * Function group registered with PsdBaseFunc under its own debug key; keeps per-run XML state in
 * fields that clear resets.
 */
class PsdXmlFuncsX extends PsdBaseFunc {
	private final static Logger log = LoggerFactory.getLogger(PsdXmlFuncsX.class);

	//локальные переменные
	private final StoreDataModel dataModel = getDataModel();
	
	/**
	 * Created lazily by parseListCreate from the data model's "$ParseList$" code map and dropped
	 * by zXMLClearParseList; while it is null, getParseListValue returns "" for every lookup.
	 */
	private StoreDataModel.StoreCodeMap parseList;		//содержит массив ParseList для разбора xml

	/**
	 * Fallback output encoding, used when neither the parsed document nor $XMLEncoding$ supplies
	 * one.
	 */
	private static final String ENCODING_DEFAULT = XmlWriter.getCHARSET_DEFAULT().toString();
	//NLS on
	private static final String ERROR_DOM_OBJECT = "Неверный контекст при работе с " + DomObject.class.getSimpleName();

	/**
	 * Schema documents keyed by trimmed, lower-cased target namespace; loading the same namespace
	 * again replaces the earlier schema.
	 */
	private final Map<String, Document> xmlSchemasMap = new HashMap<>();
	/**
	 * Open DOM documents keyed by the id that DomObject.putNode returned for their root element;
	 * removed again by XMLClose and XMLFileClose.
	 */
	private final Map<String, DomObject> xmlDocsMap = new HashMap<>();
	/**
	 * Set by doFunc before dispatch so getDocPtr can pass the calling function along when it opens
	 * a file implicitly.
	 */
	private CoreFunc funcName;
	private String currentXml; //текущаа запись xmlDocsMap
	private String nodeRoot = ""; //адрес корневой ноды (используется только при работе с DOM)
	private String nodeRootName = ""; //tag имя корневой ноды
	/**
	 * Set by checkRequiredProtocolControl and cleared in writeControlProtocol just before the
	 * protocol is written, so the nested XMLPROTOCOLCONTROL call and any later element do not
	 * insert it a second time.
	 */
	private boolean bWriteControlProtocol; //в xml следует добавлять тег ПротоколКонтроля
	/**
	 * Null means the namespace has not been examined yet; "" means it was examined and absent.
	 * Checks happen only while this is null, so only the first root or element carrying the
	 * decision counts.
	 */
	private String xmlns; //атрибут корневой ноды xmlns
	
	/**
	 * Handler for XMLLoadGroupSAX; released in that method's finally block and in clear, which
	 * both stop its statistics thread.
	 */
	private MyContentX myContentX;
	/**
	 * Parse-list key matched by parseNode; parseNodeAttrib and parseChildDataNode read their code,
	 * alias and expr rows from it, so they rely on parseNode having set it for the element they
	 * process.
	 */
	private String xmlTargetNode; //поля, используемые в parseNode*
	/**
	 * A non-null writer makes zXmlProtocolControl use streaming output, and the DOM paths in
	 * zXMLClose and zXMLMakeEl skip their own protocol handling.
	 */
	private XmlWriter xmlWriter;
	/**
	 * Names of streamed elements that have been started and not yet ended; elements dropped at
	 * their start are not kept here, which is how their end call is recognised and ignored.
	 */
	private final Stack<String> nodeNames = new Stack<>();
	/**
	 * Keys are backslash-joined element paths as built from nodeNames, e.g. "Root\\Item"; values
	 * are attribute names that may be empty without keeping the element.
	 */
	private Map<String, Set<String>> dopAttrStrNotMap; //дополнительные аттрибуты по элементам (дополнение zGetVar("$StrNot$"))
	private String dopAttrStrNot;  //дополнительные аттрибуты (дополнение zGetVar("$StrNot$"))
	private String dopAttrEmpAtr;  //дополнительные аттрибуты (дополнение zGetVar("$EmpAtr$"))

	//Tag-и протокола контроля
	//NLS off
	private static final String ELEMENT_PROTOCOL_CONTROL = "ПротоколКонтроля";
	private static final String ELEMENT_PROTOCOL_CONTROL_MESSAGE = "Сообщение";
	private static final String ELEMENT_PROTOCOL_CONTROL_SUCCESS = "Ошибки не обнаружены";
	private static final String ELEMENT_PROTOCOL_CONTROL_NO_EXECUTED = "Контроль не проводился";
	/**
	 * Status written on the single message when the database returns no control rows.
	 */
	private static final String ELEMENT_PROTOCOL_CONTROL_STATUS = "0";

	/**
	 * Progress is created only when MainLogic has an async report; every later use checks it for
	 * null, and clear drops it for the rest of this object's life.
	 */
	PsdXmlFuncsX(MainLogic mainLogic) {
		super(mainLogic, "DELTA_CORE_DEBUG_XML"); //NLS
		if (mainLogic.getAsyncProcessReport() != null) {
			this.progress = new Progress(mainLogic.getAsyncProcessReport(), 0);
		}
	}

	/**
	 * Routes a script function to its handler. StopException and CancelByUserException pass
	 * through so they end the script, while any other exception is logged and turned into "Error";
	 * an unknown function reaches funcNotFound and, if that returns, also yields "Error".
	 */
	@Override
	String doFunc(CoreFunc funcName, List<String> pars) {
		// Logs only when this group's own debug flag is on and MainLogic's global debug is off.
		if (debug && !MainLogic.isDebug()) {
			log.debug("doFunc: funcName={}; pars={}", funcName, String.join(";", pars));
		}
		try {
			// Recorded before the switch because getDocPtr forwards it when it opens $ExFilePath$
			// on its own.
			this.funcName = funcName;
			switch (funcName) {
			case XMLOPENSAX: //XMLOpenSax(p_fname)
				return zXMLOpenSax(pars);
			case XMLCLOSESAX: //XMLCloseSax()
				return zXMLCloseSax(pars);
			case XMLSTARTWRITEELSAX: //XMLStartWriteElementSax(p_Name,p_Text,[p_attrname1,p_attrval1,..])
				return zXMLStartWriteElementSax(pars);
			case XMLENDWRITEELSAX: //XMLEndWriteElementSax(p_Name)
				// Handlers that read pars.get(0) directly expect at least one parameter; an empty
				// list raises an exception that the generic catch turns into "Error".
				return zXMLEndWriteElementSax(pars.get(0));
			case XMLWRITEDOM2SAX: //XMLWriteDom2Sax(p_NodeAddr)
				return zXMLWriteDom2Sax(pars.get(0));
			case XMLOPEN: //XMLOpen(p_RootElName,[p_attrname1,p_attrval1,..])
				return zXMLOpen(pars);
			case XMLCLOSE: //XMLClose(fname)
				return zXMLClose(pars.get(0));
			case XMLMAKEEL: //XMLMakeEl(p_Name,p_RootNote,p_NewNote=$empty$,p_Text,[p_attrname1,p_attrval1,..])
				return zXMLMakeEl(pars);
			case XMLMAKEELSAX: //XMLMakeElSax(p_Name,p_Text,[p_attrname1,p_attrval1,..])
				return zXMLMakeElSax(pars);
			case XMLFILEOPEN: //XMLFileOpen(fname)
				return zXMLFileOpen(pars.get(0));
			case XMLFILECLOSE: //XMLFileClose()
				return zXMLFileClose();
			case XMLGETNODEADDR: //XMLGetNodeAddr(p_TagName)
				return zXMLGetNodeAddr(pars);
			case XMLLOADNODE: //XMLLoadNode(p_NodeName,p_AppCode,p_Expr,[p_attrname1,p_var1,..])
				return zXMLLoadNode(pars);
			case XMLLOADGROUP: //XMLLoadGroup()
				return zXMLLoadGroup();
			case XMLCHLOAD: //XMLChLoad(p_Fname,p_NameSpace)
				return zXMLChLoad(pars);
			case XMLCHCLOSE: //XMLChClose()
				return zXMLChClose();
			case XMLCHTEST: //XMLChTest()
				return zXMLChTest();
			case XMLFILEOPENSAX: //XMLFileOpenSAX(fname)
				return zXMLFileOpenSAX(pars.get(0));
			case XMLADDPARSEEL: //XMLAddParseEl(name, code, strcode, key_r, type, [alias, expr])
				return zXMLAddParseEl(pars);
			case XMLCLEARPARSELIST: //XMLClearParseList() - очистка списка \parselist
				return zXMLClearParseList();
			case XMLCHTESTFW: //XMLChTestFW(p_xml_file,p_xsd_file_url)
				return zXMLChTestFW(pars);
			case XMLMAKECANON: //XMLMakeCanon(p_input,p_output)
				return zXMLMakeCanon(pars);
			case XMLLOADGROUPSAX: //XMLLoadGroupSAX(fname,p_MaxCnt)
				return zXMLLoadGroupSAX(pars);
			case XMLADDKA: //XMLAddKA(p_inputfile,p_nodeName,p_applicationName_N,p_data_N,[p_attr_name1,p_attr_val1,..])
				return zXMLAddKa(pars);
			case XMLXSLT: //XMLXSLT(p_input_xml_file_path, p_input_xsl_file_path, p_output_file_path)
				return zXMLXSLT(pars);
			case XMLPROTOCOLCONTROL: //XMLProtocolControl()
				return zXmlProtocolControl();
			case XMLDOPATTRSAX: //XMLDopAttrSax(p_dopAttrStrNot,p_dopAttrEmpAtr)
				return zXMLDopAttrSax(pars);
			default:
				funcNotFound(funcName);
				break;
			}
		} catch (StopException stopException) {
			// Rethrown before the generic Exception catch so stop requests are not swallowed as
			// "Error".
			throw stopException;
		} catch (CancelByUserException cancelByUserException) {
			throw cancelByUserException;
		} catch (Exception e) {
			log.error(StackTrace.getPrintStackTrace(e, this.getClass()));
		}
		return "Error";
	}

	/**
	 * Resets every per-run field to its initial value, stopping the SAX handler's statistics
	 * thread first; schemas, open documents and the pending-protocol flag are all forgotten.
	 */
	@Override
	void clear() {
		if (myContentX != null) {
			myContentX.close_stat_thread();
			myContentX = null;
		}
		xmlWriter = null;
		xmlSchemasMap.clear();
		xmlDocsMap.clear();
		currentXml = null;
		nodeRoot = "";
		nodeRootName = "";
		bWriteControlProtocol = false;
		xmlns = null;
		if (progress != null) {
			progress.clear();
			progress = null;
		}
		dopAttrStrNotMap = null;
		dopAttrStrNot = null;
		dopAttrEmpAtr = null;
	}

//=============================================================================================================
//обработка
//=============================================================================================================
	//XMLOpenSax(p_fname)
	private String zXMLOpenSax(List<String> pars) throws Exception {
		// The name is normalised, stored in the output-file variable, and a new writer is opened
		// with the encoding from $XMLEncoding$.
		String fileName = getCrossPlatformFileName(pars.get(0));

		zSetVar(MainLogic.getXML_OUT_FILE(), fileName);

		xmlWriter = new XmlWriter(fileName, zGetVar("$XMLEncoding$"));

		return "";
	}

	//XMLCloseSax()
	private String zXMLCloseSax(List<String> pars) throws Exception {
		// Needs a preceding XMLOpenSax; with no writer the call throws and doFunc returns "Error".
		// The writer reference stays set afterwards, so protocol control keeps using the streaming
		// path until clear.
		xmlWriter.close();

		return "";
	}

	//XMLStartWriteElementSax(p_Name,p_Text,[p_attrname1,p_attrval1,..])
	private String zXMLStartWriteElementSax(List<String> pars) throws Exception {
		// Checks run in this order: fewer than two parameters is an error, an empty name is a
		// silent no-op, and an odd count is an error because the layout is name, text, then
		// name/value pairs; e.g. ["A", "", "x", "1"] passes while ["A", "", "x"] fails.
		if (pars.size() < 2) {
			log.error("{}: параметров должно быть не менее двух, передано {}", 
					StackTrace.getFuncName(), pars);
			return "Error";
		}

		String nodeName = pars.get(0);
		if (nodeName.isEmpty()) {
			if (debug) {
			log.debug("{}: nodeName is empty {}", 
					StackTrace.getFuncName(), pars);
			}
			return "";
		}

		if (pars.size() % 2 == 1) {
			log.error("{}: нечётное количество параметров {}", 
					StackTrace.getFuncName(), pars);
			return "Error";
		}

		// The first element written becomes the root name that writeControlProtocol compares
		// against when elements end.
		if (nodeRootName.isEmpty()) {
			nodeRootName = nodeName;
		}

		//в протокол контроля не могут попасть ошибки из протокола контроля
		if (bWriteControlProtocol && xmlWriter.getLevel() == 1) {
			if (writeControlProtocol(nodeName, true)) {
				return "Error";
			}
		}

		// Pushed before the filter so that the path looked up in dopAttrStrNotMap includes this
		// element; e.g. stack [Root, Item] gives "Root\\Item".
		nodeNames.push(nodeName);
		if (dopAttrStrNotMap != null) {
			String fullNodeName = String.join("\\", nodeNames);
			Set<String> listAttr = dopAttrStrNotMap.get(fullNodeName);
			if (listAttr != null) {
				// The element is dropped only when every attribute pair has an empty value and a
				// listed name; one non-empty value or one unlisted name keeps it. With no
				// attribute pairs the loop never runs, so a listed element with no attributes is
				// dropped.
				boolean bSkipElement = true;
				for (int index = 2; index < pars.size(); index += 2) { //проверка всех атрибутов (их имён) 
					if (!pars.get(index+1).isEmpty()          //проверка что не пусто значение 
					|| !listAttr.contains(pars.get(index))) { //проверка что в списке
						bSkipElement = false;
						break;
					}
				}
				if (bSkipElement) {
					// Undoing the push makes the matching XMLEndWriteElementSax see a different
					// stack top and write nothing.
					nodeNames.removeElementAt(nodeNames.size()-1);
					return "";
				}
			}
		}
		// For the ИнфПК element setInfoPK may return a copy with version attributes added; the
		// text is still read from index 1 below, which the copy keeps.
		pars = setInfoPK(pars, nodeName);
		xmlWriter.writeElementStart(nodeName, pars, dopAttrEmpAtr != null ? dopAttrEmpAtr : zGetVar("$EmpAtr$"));

		// Only the first element written while xmlns is null is inspected: if it carries xmlns the
		// protocol check runs, otherwise xmlns becomes "" and later elements are not checked.
		if (xmlns == null) {
			int i = pars.indexOf("xmlns");
			if (i != -1) {
				checkRequiredProtocolControl(pars.get(i+1));
			} else {
				xmlns = "";
			}
		}

		String nodeText = pars.get(1);
		if (!nodeText.isEmpty()) {
			// Text of the form "$file$path" makes the writer copy that file's contents;
			// substring(6) drops the six characters of the marker, so the marker is expected at
			// the start.
			if (nodeText.contains("$file$")) {
				xmlWriter.writeFile(nodeText.substring(6));
			} else {
				xmlWriter.writeElementText(nodeText);
			}
		}

		return "";
	}

	//XMLEndWriteElementSax(p_Name)
	private String zXMLEndWriteElementSax(String nodeName) throws Exception {
		if (!nodeName.isEmpty()) {
			// An element dropped at its start was never pushed, so its end writes nothing.
			if (nodeNames.isEmpty() || !nodeName.equals(nodeNames.peek())) {
				return "";
			}
			// The end tag is written only after the name matches the stack top, and the protocol
			// check runs after closing, so a protocol triggered here follows the closed element.
			nodeNames.pop();
			xmlWriter.writeElementEnd(nodeName);

		//в протокол контроля не могут попасть ошибки из протокола контроля
			if (bWriteControlProtocol && xmlWriter.getLevel() == 1) {
				if (writeControlProtocol(nodeName, false)) {
					return "Error";
				}
			}
		} else if (debug) {
			log.debug("{}: nodeName is empty", 
					StackTrace.getFuncName());
		}
		return "";
	}

	/**
	 * Returns the active document, opening $ExFilePath$ through XMLFILEOPEN when none is active. A
	 * successful open returns "1" and sets currentXml, so the recursive call returns the map
	 * entry; a failed open makes doFunc return "Error", which leads to null here.
	 */
	private DomObject getDocPtr() {
		//если не определено текущий xml, открываем файл $ExFilePath$
		if (currentXml == null) {
			if (mainLogic.c_func(CoreFunc.XMLFILEOPEN, funcName, zGetVar("$ExFilePath$")).equals("1")) {
				return getDocPtr();
			}
			return null;
		}
		return xmlDocsMap.get(currentXml);
	}

	//XMLWriteDom2Sax(p_NodeAddr)
	private String zXMLWriteDom2Sax(String nodeAddr) throws Exception {
		DomObject docPtr = getDocPtr();
		if (docPtr != null) {
			if (nodeAddr.isEmpty()) {
				xmlWriter.writeNode(docPtr.getDoc());
			} else {
				String nodeName = zGetEl("$XML$", "XML", nodeAddr);
				if (!nodeName.isEmpty()) {
					xmlWriter.writeNode(docPtr.getNode(nodeName));
				} else {
					log.error("{}: nodeAddr is empty", StackTrace.getFuncName());
				}
			}
			return "";
		} else {
			log.error("{}: {}", StackTrace.getFuncName(), ERROR_DOM_OBJECT);
			return "Error";
		}
	}

	//XMLOpen(p_RootElName,[p_attrname1,p_attrval1,..])
	private String zXMLOpen(List<String> pars) throws ParserConfigurationException {
		String nodeName = pars.get(0);
		Document doc = XMLHelper.getDocumentBuilder().newDocument();

		doc.setXmlStandalone(true);
		Element root = doc.createElement(nodeName);
		//NLS off
		int pos = nodeName.indexOf(":");
		// For a prefixed root the namespace comes from a variable named after the colon and local
		// part; e.g. "a:Root" has pos 1 and reads "$NameSpace$:Root", and a non-empty value
		// becomes the xmlns attribute.
		if (pos >= 0) {
			final String xmlns = zGetVar("$NameSpace$" + nodeName.substring(pos));
			if (!xmlns.isEmpty()) {
				root.setAttribute("xmlns", xmlns); //NLS
			}
		}
		//NLS on
		doc.appendChild(root);

		// Attribute pairs start at index 1; a pair with an empty value is not set on the root.
		int index = 1;
		while (index < pars.size()) {
			String name = pars.get(index++);
			String value = pars.get(index++);
			if (!value.isEmpty()) {
				root.setAttribute(name, value);
			}
		}

		// While the namespace is still undecided, the root's xmlns, or "" when absent, decides
		// whether the control protocol is required.
		if (this.xmlns == null) {
			checkRequiredProtocolControl(root.getAttribute("xmlns"));
		}
		// The root's id becomes currentXml, the document key, nodeRoot and the $NodeRoot$ entry of
		// $XML$, so later XMLMakeEl calls can address the root as "$NodeRoot$".
		DomObject docPtr = new DomObject(doc);
		currentXml = docPtr.putNode(root);
		xmlDocsMap.put(currentXml, docPtr);
		zSetEl("$XML$", "XML", "$NodeRoot$", nodeRoot=currentXml);
		nodeRootName = nodeName;
		return "";
	}

	//XMLClose(fname)
	private String zXMLClose(String fileName) throws Exception {
		if (xmlWriter == null && bWriteControlProtocol 
				&& writeControlProtocol(nodeRootName, false)) {
			return "Error";
		}

		fileName = getCrossPlatformFileName(fileName);

		if (!fileName.isEmpty()) {
			zSetVar(MainLogic.getXML_OUT_FILE(), fileName);
		}

        // $XMLSaveMetod$ "$SAX$" means the document is also streamed into the XmlWriter after any
        // file save; only in that mode may the file name be empty.
        String XMLSaveMetod = zGetVar("$XMLSaveMetod$");
		try {
			if (fileName.isEmpty() && !XMLSaveMetod.equalsIgnoreCase("$SAX$")) {
				log.error("zXMLClose: невозможно сохранить xml файл c пустым именем!"); //NLS RU
				return "Error";
			}

			//если нет пути
			if (!fileName.isEmpty() && !fileName.contains(File.separator)) {
				//добавляем TEMP
				fileName = new File(getTempPath(), fileName).getAbsolutePath();
			}

			DomObject docPtr = getDocPtr();
			if (docPtr == null) {
				log.error("zXMLClose: {}", ERROR_DOM_OBJECT); //NLS RU
				return "Error";
			}

			// With an empty or "$SAX$" save method, the root recorded in nodeRoot must still exist
			// in the document.
			if ((XMLSaveMetod.isEmpty() || XMLSaveMetod.equalsIgnoreCase("$SAX$")) //NLS
						&& (docPtr == null || !docPtr.hasElement(nodeRoot))) { //NLS
				log.error("zXMLClose: " + ERROR_DOM_OBJECT);
				return "Error";
			}

			if (!fileName.isEmpty()) {
				Document doc = docPtr.getDoc();
				TransformerFactory transformerFactory = XMLHelper.getTransformerFactoryXalan();
				Transformer transformer = transformerFactory.newTransformer();

				//NLS off
				final String encoding = doc.getXmlEncoding();
				transformer.setOutputProperty(OutputKeys.ENCODING, //NLS
						encoding != null && !encoding.isEmpty() ? encoding : zGetVar("$XMLEncoding$", ENCODING_DEFAULT));
				transformer.setOutputProperty(OutputKeys.STANDALONE, "yes"); //NLS
				transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //NLS
				//NLS on

				try (OutputStream outputStream = new FileOutputStream(fileName))
		        {
					transformer.transform(new DOMSource(doc), new StreamResult(outputStream));
		        }
			}
			if (XMLSaveMetod.equalsIgnoreCase("$SAX$")) {
				zXMLWriteDom2Sax("");
			}
			return "";
		} finally {
			if (currentXml != null) {
				xmlDocsMap.remove(currentXml);
				currentXml = null;
			}
		}
	}

	//XMLMakeEl(p_Name,p_RootNote,p_NewNote=$empty$,p_Text,[p_attrname1,p_attrval1,..])
	private String zXMLMakeEl(List<String> pars) {
		String nodeName = pars.get(0);
		if (nodeName.isEmpty()) {
			if (debug) {
			log.debug("{}: nodeName is empty {}", 
					StackTrace.getFuncName(), pars);
			}
			return "";
		}

		//при добавлении элемента в корень проверяем необходимость записи протокола контроля
		String rootNode = pars.get(1);
		boolean bCallWriteProtocol = false;
		// When writing directly under the root in DOM mode, a pending protocol is checked before
		// the element (start names) and, through bCallWriteProtocol, again after it (end names).
		if (xmlWriter == null && bWriteControlProtocol && "$NodeRoot$".equals(rootNode)) {
			if (writeControlProtocol(nodeName, true)) {
				return "Error";
			}
			bCallWriteProtocol = true;
		}

		// The parent key is translated into a DomObject id through the $XML$ table before the
		// element is looked up.
		String p_addr = zGetEl("$XML$", "XML", rootNode);
		DomObject docPtr = getDocPtr();
		if (docPtr == null) {
			log.error("{}: {}", StackTrace.getFuncName(), ERROR_DOM_OBJECT); //NLS RU
			return "Error";
		}

		Element root = docPtr.getElement(p_addr);
		if (root == null) {
			return "Error";
		}

		String newNode = pars.get(2);
		String data = pars.get(3);
		//NLS off
		if (nodeName.equals("$CDATA$")) { //содержимое файла data переносится в секцию CDATA
			CDATASection cdata = docPtr.getDoc().createCDATASection("");
			root.appendChild(cdata); //NLS

			if (!data.isEmpty()) {
				try (BufferedReader br = new BufferedReader(
						new FileReader(data, StandardCharsets.UTF_8))) {
					for (String line; (line = br.readLine()) != null; ) {
						cdata.appendData(line);
						cdata.appendData("\n");
					}
				} catch (IOException e) {
					log.warn(e.getMessage(), e);
				}
			}
		
			if (!newNode.equals("$empty$")) {
				zSetEl("$XML$", "XML", newNode, docPtr.putNode(cdata));
			}
		} else {
		//NLS on
			pars = setInfoPK(pars, nodeName);
			Element item = docPtr.getDoc().createElement(nodeName);

			if (!data.isEmpty()) {
				item.appendChild(docPtr.getDoc().createTextNode(data)); //NLS
			}

			// Each empty attribute adds 2 plus its name length to iStrNotUsed; when the total
			// equals the length of $StrNot$ (or the XMLDopAttrSax override), the element is built
			// but not attached. E.g. empty attributes "a" and "bc" give 3 + 4 = 7, matching a
			// seven-character value. Only lengths are compared, not content.
			String strNot = dopAttrStrNot != null ? dopAttrStrNot : zGetVar("$StrNot$");
			boolean isEmptyStrNot = strNot.isEmpty();
			int iStrNotUsed = 0;
			String EmpAtr = null;
			// The index++ in the body plus the loop's own increment step through name/value pairs;
			// a pair with an empty name is ignored.
			for (int index = 4; index < pars.size(); index++) {
				String name = pars.get(index++);
				if (!name.isEmpty()) {
					String value = pars.get(index);
					if (value.isEmpty()) {
						if (!isEmptyStrNot) {
							iStrNotUsed += 2 + name.length();
						}
						// $EmpAtr$ is read once, on the first empty value; an empty attribute
						// listed there as "~name~" is omitted, after it has already been counted
						// toward iStrNotUsed.
						if (EmpAtr==null ) {
							EmpAtr = dopAttrEmpAtr != null ? dopAttrEmpAtr : zGetVar("$EmpAtr$");
						}
						if (!EmpAtr.isEmpty() 
						&&  EmpAtr.contains("~" + name + "~")) { //NLS
							continue;
						}
					}
					int current = 31;
					while (current-- > 0) {
						char ch = (char) current;
						if (value.indexOf(ch) != -1) {
							value = value.replace(String.valueOf(ch), "\\u" + Integer.toString(current) + ";"); //NLS
						}
					}
					item.setAttribute(name, value); //NLS
				}
			}
			if (!isEmptyStrNot && iStrNotUsed == strNot.length()) {
				//ничего не делаем
			} else {
				// With $XMLMakeTypeEl$ "$top$" the element becomes the first child; insertBefore
				// with a null first child appends, so an empty parent works either way.
				if ("$top$".equals(zGetVar("$XMLMakeTypeEl$"))) { //NLS
					//добавляем в начало
					root.insertBefore(item, root.getFirstChild()); //NLS
				} else {
					//добавляем в конец
					root.appendChild(item); //NLS
				}
				// Storing the id under the new-node key lets later calls use this element as their
				// parent.
				if (!newNode.equals("$empty$")) {
					zSetEl("$XML$", "XML", newNode, docPtr.putNode(item));
				}
			}
		}

		if (bCallWriteProtocol && writeControlProtocol(nodeName, false)) {
			return "Error";
		}

		return "";
	}

	//XMLMakeElSax(p_Name,p_Text,[p_attrname1,p_attrval1,..])	
	private String zXMLMakeElSax(List<String> pars) throws Exception {
		int size = nodeNames.size();
		if (zXMLStartWriteElementSax(pars).isEmpty() && size != nodeNames.size()) {
			return zXMLEndWriteElementSax(pars.get(0));
		}
		return "Error";
	}

//=============================================================================================================
//API InputStreamPercent 
//=============================================================================================================
	//XMLFileOpen(fname)
	private String zXMLFileOpen(String fileName) throws Exception {
		fileName = getCrossPlatformFileName(fileName);
		try {
			try (InputStream inputStream = new InputStreamPercent(fileName) {
				@Override
				public void percent(int percent) {
					//NLS off
					if (PsdXmlFuncsX.this.progress != null) {
						PsdXmlFuncsX.this.progress.setPosition(percent);
					}
				}
			};) {
				if (progress != null) {
					progress.setInfo("Чтение");
					progress.setSize(120);
				}
				Document doc = XMLHelper.getDocumentBuilder().parse(inputStream);
				final DomObject docPtr = new DomObject(doc);

		 		Element root = docPtr.getDoc().getDocumentElement();

				if (progress != null) {
					progress.setInfo("Обработка");
				}
		 		String eid = "";
		 		String name = "";
		 		currentXml = docPtr.putNode(root);
		 		xmlDocsMap.put(currentXml, docPtr);
		 		if (root != null) {
				 	name = getLocalNodeName(root);
			 		eid = currentXml;
		 		}
		 		zSetEl("$XML$", "XML", "$NodeRoot$", nodeRoot=eid);
		 		zSetEl("$XML$", "XML", "$NodeRootName$", nodeRootName=name);
				//NLS on
			}
			return "1";
		} catch (Exception e) {
			if (this.isCtrlDebug()) {
				WriteDebugFile("\tОШИБКА_ЗАГРУЗКИ_ФАЙЛА(%s) = %s", fileName, e.getMessage()); //NLS
			}
			throw e;
		}
	}

	//XMLFileClose()
	private String zXMLFileClose() {
		try {
			if (progress != null) {
				progress.setInfo("Завершение"); //NLS RU
			}
			DomObject docPtr = getDocPtr();
			if (docPtr == null || !docPtr.hasElement(nodeRoot)) {
				log.error("{}: {}", StackTrace.getFuncName(), ERROR_DOM_OBJECT);
				return "Error";
			}
			return "";
		} finally {
			if (currentXml != null) {
				xmlDocsMap.remove(currentXml);
				currentXml = null;
			}
		}
	}

	//XMLGetNodeAddr(p_TagName)
	private String zXMLGetNodeAddr(List<String> pars) {
		String sarg1 = pars.get(0);

		//NLS off
		boolean find_root = sarg1.equals("$root$");
		
		DomObject docPtr = getDocPtr();
		if (docPtr != null) {
			Element iItem;
			if (!find_root) {
				NodeList nodes = docPtr.getDoc().getElementsByTagName(sarg1);
				iItem =  null;
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node instanceof Element) {
						iItem = (Element) node;
						break;
					}
				}
			} else {
				iItem = docPtr.getDoc().getDocumentElement();
			}
	
			String eid = "";
			if (iItem != null) {
				eid = docPtr.findNode(iItem); 
				if (eid == null) {
					eid = docPtr.putNode(iItem);
				}
			}

			zSetEl("$XML$", "XML", "$NodeRoot$", nodeRoot = eid);

			return "";
		} else {
			log.error("{}: {}", StackTrace.getFuncName(), ERROR_DOM_OBJECT); //NLS RU
			return "Error";
		}
	}

	//XMLLoadNode(p_NodeName,p_AppCode,p_Expr,[p_attrname1,p_var1,..])
	private String zXMLLoadNode(List<String> pars) throws Exception {
		String nodename   = pars.get(0);
		String appcode = pars.get(1);
		String sarg3 = pars.get(2);

		// The expression is either stored metadata fetched by name or text parsed now into
		// elements.
		List<ru.ixravik.delta.core.engine.Element> elements = MainLogic.isMetadata(sarg3)
								? mainLogic.storageElements.get(sarg3)
								: mainLogic.parse(sarg3);

		boolean find_root = nodename.equals("$root$");
		DomObject docPtr = getDocPtr();
		if (docPtr != null) {
			List<Node> items = new ArrayList<>();
			Document document = docPtr.getDoc();
			Node root = document.getDocumentElement();
    		String rootNS = root.getNamespaceURI();
			
			if (find_root) {
				if (root != null) {
					items.add(root);
				}
			} else {
    			// "$root$" inside a path becomes the root's local name, and a leading slash is
    			// added; e.g. "$root$/Item" becomes "/Root/Item".
    			if (nodename.contains("$root$")) {
    				nodename = nodename.replace("$root$", getLocalNodeName(root));
    			}
		    	
	    		if(!nodename.startsWith("/")){
	    			nodename = "/"+nodename;
	    		}
	    		XPathFactory factory = XPathFactory.newInstance();
				XPath xPath = factory.newXPath();
				
				// When the root has a namespace each step gets a "pre:" prefix, and the context
				// resolves every prefix to the root's namespace; e.g. "/Root/Item" becomes
				// "/pre:Root/pre:Item".
				if (rootNS != null && rootNS.length()>0) {
					String[] path = nodename.split("/");
					List<String> listPath = Arrays.asList(path);
					StringBuffer newPath = new StringBuffer();
					for (String step : listPath) {
						if (step!=null && step.length()>0) {
							newPath.append("/pre:").append(step);
						}
					}
				    NamespaceContext nSContext = new NamespaceContext() {
				        @Override
				        public String getNamespaceURI(String prefix) {
				            return root.getNamespaceURI();
				        }
				        @Override
				        public String getPrefix(String namespaceURI) {
				            return null;
				        }
				        @Override
						public Iterator<String> getPrefixes(String namespaceURI) {
				            return null;
				        }
				    };
				    
					xPath.setNamespaceContext(nSContext);
    				nodename = newPath.toString();
				}
				NodeList nodes  = (NodeList) xPath.evaluate(nodename, document, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					items.add(nodes.item(i));
				}
			}

			for (Node iItem : items) {
				Map<String, String> marg6 = new LinkedHashMap<>();
				marg6.put("$NodeName$", getLocalNodeName(iItem));
				
				String node_value = "";
				// A node's value is its trimmed text only when it has no children or its first
				// child is text; an element whose first child is an element gets "".
				if (iItem.getNodeType() == Node.CDATA_SECTION_NODE) {
					node_value = "$DataSection$";
				} else {
					boolean bHasChildren = iItem.hasChildNodes();
					if (!bHasChildren || iItem.getFirstChild().getNodeType() == Node.TEXT_NODE) {
						node_value = iItem.getTextContent().trim();
					}
				}
				marg6.put("$NodeValue$", node_value);
				
				if (iItem.getNamespaceURI() != null) {
					marg6.put("$XmlNs$", iItem.getNamespaceURI());
				}

				NamedNodeMap itemAttrs = iItem.getAttributes();
				if (itemAttrs != null) {
					for (int i=0; i<itemAttrs.getLength(); i++) {
						Node attr = itemAttrs.item(i);
						String attrName = getLocalNodeName(attr);
						// For a node without namespace, an xmlns attribute is stored under $XmlNs$
						// instead of its own name.
						if (iItem.getNamespaceURI() == null 
						&& attrName != null && attrName.toLowerCase().equals("xmlns")) {
							attrName = "$XmlNs$";
						}
						marg6.put(attrName, attr.getNodeValue());
					}
				}
				String tmp   = CalculateMNoWriteJDebug(elements, marg6);
				// The remaining parameters are (value name, column) pairs; e.g. ["id", "COL1"]
				// writes the node's id attribute, or "" if absent, into COL1 of the computed row.
				for (int j=3; j<pars.size();) {
					String arg1 = pars.get(j++);
					String arg2 = pars.get(j++);
					dataModel.setColMapValue(appcode, tmp, "$empty$", arg2, 
												marg6.getOrDefault(arg1,""));
				}
			}
			//NLS on
			return "";
		} else {
			log.error("{}: {}", StackTrace.getFuncName(), ERROR_DOM_OBJECT); //NLS RU
			return "Error";
		}
	}

	//XMLLoadGroup()
	private String zXMLLoadGroup() {
		try {
	 		if (isCtrlDebug()) {
	 			WriteDebugFile("\r\n\tСтарт PrintApp XMLLoadGroup\r\n"); //NLS ORU
	 		}
			DomObject docPtr = getDocPtr();
			if (docPtr != null) {
				//NLS off
		 		Element iItem  = docPtr.getDoc().getDocumentElement();
		 		if (iItem != null) {
					Map<String, String> control_map = new LinkedHashMap<>();
					Map<String, String> sBuf = new LinkedHashMap<>();

					parseNode(getLocalNodeName(iItem), iItem, control_map, sBuf);
				
			 		String eid = docPtr.findNode(iItem);
			 		if (eid == null) {
			 			docPtr.putNode(iItem);
			 		}
				} else {
					log.warn("Document has no elements"); //NLS RU
				}
				//NLS on
		 		return "";
			} else {
				log.error("{}: {}", StackTrace.getFuncName(), ERROR_DOM_OBJECT); //NLS RU
				return "Error";
			}
		} finally {
	 		if (isCtrlDebug()) {
	 			WriteDebugFile("\r\n\tСтоп PrintApp XMLLoadGroup\t"); //NLS ORU
	 		}
		}
	}

	/**
	 * Recursive walk over elements with paths like "Root/Item/Sub". When a parse-list entry has
	 * exactly this path, its type letters run in order: 's' loads attributes after clearing sBuf,
	 * 'g' loads all descendants with inherited attributes, 'd' writes child text to files, and 'r'
	 * removes the element and moves on to the next element sibling. Children are then walked in
	 * every case, sharing one sBuf.
	 */
	private void parseNode(String root_node_name, Element xmlDomElement, 
							Map<String, String> control_map, Map<String, String> sBuf) {
		if (xmlDomElement == null) {
			return;
		}

		String name = getParseListValue(root_node_name, "name"); //NLS
		if (isCtrlDebug()) {
			WriteDebugFile("\r\n\t%s %s %s", root_node_name, LocalTime.now().format(SysUtils.dtfTIME_FORMATTER), 
									name.isEmpty()? "" : " Ok"); //NLS
		}
		// getParseListValue returns "" for an unknown path, so an element without an entry leaves
		// xmlTargetNode empty and runs no type letters.
		xmlTargetNode = "";
		if (name.equals(root_node_name)) {
		 	xmlTargetNode = name;
		
			String type = getParseListValue(name, "type"); //NLS
			for (int index=0; index < type.length(); index++) {
				char typeChar = type.charAt(index);

				if (xmlDomElement != null) {
					switch(typeChar)
					{
						case 's': //Заполнение списка атрибутов
							sBuf.clear();
							parseNodeAttrib(root_node_name, xmlDomElement, sBuf, new LinkedHashMap<>());
							break;
						case 'g':
							parseChildNode(root_node_name, xmlDomElement, false, sBuf);
							break;
						case 'd':
							parseChildDataNode(root_node_name, xmlDomElement);
							break;
						// After removal the remaining letters and the child walk apply to the next
						// element sibling, or to nothing when none follows; a later 's' with no
						// element only clears sBuf.
						case 'r': //удаление xmlDomElement и переходим на следующий узел
				  			{
								Node parentNode = xmlDomElement.getParentNode();
				  				if (parentNode != null) {
				  	  				Node node = xmlDomElement.getNextSibling();
				  					parentNode.removeChild(xmlDomElement);
				  					for (;node != null && !(node instanceof Element); node = node.getNextSibling()) {
				  					}
				  					xmlDomElement = (Element) node;
				  				}
				  			}
							break;
					}
				} else { //xmlDomElement == null
					if (typeChar == 's') {
						sBuf.clear();
					}
				}
			}
		}

		if (xmlDomElement != null
		&&  xmlDomElement.hasChildNodes()) {
			DomObject docPtr = getDocPtr();
			if (docPtr == null) {
				log.error("parseNode: root_node_name={}; name={}; {}", 
						root_node_name, name, ERROR_DOM_OBJECT); //NLS RU
				return;
			}

			// Every child node, including text, gets a DomObject id, but only Element children are
			// walked further.
			NodeList nodeList  = xmlDomElement.getChildNodes();
			for (int index=0; index<nodeList.getLength(); index++) {
				Node node = nodeList.item(index);

		 		String eid = docPtr.findNode(node);
		 		if (eid == null) {
		 			docPtr.putNode(node);
		 		}

		 		if (node instanceof Element) {
					String tmp_node_name = String.format("%s/%s", root_node_name, getLocalNodeName(node)); //NLS
					parseNode(tmp_node_name, (Element) node, control_map, sBuf);
		 		}
			}
		}
	}

	/**
	 * Handles type 'g': each descendant's attributes are loaded with a buffer holding inherited
	 * values plus its parent's own path-keyed attributes. The starting element is called with
	 * parse_root false, so its attributes are not loaded a second time here.
	 */
	private void parseChildNode(String root_node_name, final Element xmlDomElement, boolean parse_root,
	                    	    Map<String, String> sBuf) {
		if (xmlDomElement == null) {
			return;
		}

		Map<String, String> qBuf = new LinkedHashMap<>();
		if (parse_root) {
			// A copy of sBuf is passed so the attributes added in parseNodeAttrib do not leak into
			// the caller's buffer; qBuf receives only this element's attributes.
			parseNodeAttrib(root_node_name, xmlDomElement, new LinkedHashMap<>(sBuf), qBuf);
		}

		if (xmlDomElement.hasChildNodes()) {
			NodeList nodeList  = xmlDomElement.getChildNodes();
			DomObject docPtr = getDocPtr();
			if (docPtr == null) {
				log.error("parseChildNode: root_node_name={}; {}", 
						root_node_name, ERROR_DOM_OBJECT); //NLS RU
				return;
			}

			for (int index=0; index<nodeList.getLength(); index++) {
				Node node = nodeList.item(index);

		 		String eid = docPtr.findNode(node);
		 		if (eid == null) {
		 			docPtr.putNode(node);
		 		}

		 		if (node instanceof Element) {
					String tmp_node_name = String.format("%s/%s", root_node_name, getLocalNodeName(node)); //NLS
					// Each child gets its own copy, so siblings never see each other's attributes,
					// only those of their ancestors.
					Map<String, String> dBuf = new LinkedHashMap<>(sBuf);
					dBuf.putAll(qBuf);
					parseChildNode(tmp_node_name, (Element) node, true, dBuf);
		 		}
			}
		}
	}

	/**
	 * Handles type 'd': the element's attributes feed the alias and expr of parse-list row "1",
	 * which name the output file, and the text of each child node is written there in order.
	 */
	private void parseChildDataNode(String root_node_name, final Element xmlDomElement) {
		if (xmlDomElement == null) {
			return;
		}

		if (xmlDomElement.hasChildNodes()) {
			Map<String, String> sattr = new LinkedHashMap<>();
			NamedNodeMap itemAttrs = xmlDomElement.getAttributes();
			if (itemAttrs != null) {
				for (int index=0; index<itemAttrs.getLength(); index++) {
					Node attr = itemAttrs.item(index);
					sattr.put(getLocalNodeName(attr), attr.getNodeValue());
				}
			}

			// All child nodes count, including whitespace text between elements, and each one
			// re-evaluates the file name with the same attribute map.
			NodeList nodeList = xmlDomElement.getChildNodes();
			for (int index=0; index<nodeList.getLength(); index++) {
				Node node = nodeList.item(index);

				// The file name comes from row "1" of the matched entry, with alias as directory
				// and expr as file name, both evaluated on this element's attributes. For example,
				// "out" and "a.txt" give "out/a.txt" with the platform separator. The first child
				// starts the file and the others are appended to it.
				String att_path = getParseListValue(xmlTargetNode, "1", "alias"); //NLS
				if (MainLogic.isMetadata(att_path)) {
					att_path = CalculateMNoWriteJDebug(att_path, sattr);
				}

				String exp_file = getParseListValue(xmlTargetNode, "1", "expr"); //NLS
				if (MainLogic.isMetadata(exp_file)) {
					exp_file = CalculateMNoWriteJDebug(exp_file, sattr);
				}
				
				String name = Paths.get(att_path, exp_file).toString();

				if (isCtrlDebug()) {
					WriteDebugFile("\r\n\t%s -> ", name); //NLS
				}
				try (OutputStreamWriter fOutput = getFileWriter(name, index > 0)) {
					fOutput.write(node.getTextContent());
				} catch (IOException e) {
					log.error("parseChildDataNode.saveChildDataNode", e);
				}

				// In control-debug mode the written file's size and modification time are appended
				// to the debug file.
				if (isCtrlDebug()) {
					try {
						BasicFileAttributes attrs = 
								Files.readAttributes(Paths.get(name), BasicFileAttributes.class);
						WriteDebugFile("%d %td-%<tm-%<tY %<tT", //NLS
								attrs.size(), new Date(attrs.lastModifiedTime().toMillis()));
					} catch (IOException e) {
						log.error("parseChildDataNode.WriteDebugFile: ChildDataNode", e);
					}
				}
			}
		}
	}

	/**
	 * Builds an evaluation map for one element, computes code, strcode and key_r from the
	 * parse-list entry in xmlTargetNode, then loads one value per alias/expr row numbered 1 to
	 * cnt.
	 */
	private void parseNodeAttrib(String root_node_name, final Element xmlDomElement, 
	                             Map<String, String> sBuf, Map<String, String> qBuf) {
		if (xmlDomElement == null) {
			return;
		}

		Map<String, String> marg6 = new LinkedHashMap<>();
		marg6.put("$FullNodeName$", root_node_name);
		marg6.put("$NodeName$", getLocalNodeName(xmlDomElement));

		String node_value = "";
		if (xmlDomElement.getNodeType() == Node.CDATA_SECTION_NODE) {
			node_value = "$DataSection$";
		} else {
			boolean bHasChildren = xmlDomElement.hasChildNodes();
			if (!bHasChildren || xmlDomElement.getFirstChild().getNodeType() == Node.TEXT_NODE) {
				node_value = xmlDomElement.getTextContent().trim();
			}
		}

		DomObject docPtr = getDocPtr();
		if (docPtr != null) {
	 		String eid = docPtr.findNode(xmlDomElement);
	 		if (eid == null) {
	 			eid = docPtr.putNode(xmlDomElement);
	 		}
			marg6.put("$NodeAddress$", eid);
			if (!node_value.isEmpty()) {
				marg6.put("$NodeValue$", node_value);
			}

			String ns = xmlDomElement.getNamespaceURI();
			if (ns != null && !ns.isEmpty()) {
				marg6.put("$XmlNs$", ns);
			}

			NamedNodeMap itemAttrs = xmlDomElement.getAttributes();
			if (itemAttrs != null) {
				// Attribute values are also stored under path keys with backslashes; e.g. path
				// "Root/Item" and attribute "id" give "Root\\Item\\id". qBuf is replaced by these
				// keys, sBuf accumulates them, and marg6 takes sBuf last so inherited values
				// override equal keys.
				String nn = root_node_name.replace('/', '\\');
				Map<String, String> tmp = new LinkedHashMap<>();
				for (int index=0; index<itemAttrs.getLength(); index++) {
					Node attr = itemAttrs.item(index);
					String nodeName = getLocalNodeName(attr);
					marg6.put(nodeName, attr.getNodeValue());
					tmp.put(nn + "\\" + nodeName, attr.getNodeValue());
				}

				qBuf.clear();
				qBuf.putAll(tmp);

				sBuf.putAll(tmp);
				marg6.putAll(sBuf);

				if (isCtrlDebug()) {
					WriteDebugFile("\r\n\t%s ->", marg6); //NLS
				}
				//получение code, strcode, key_r
				String e_code = getParseListValue(xmlTargetNode, "code"); //NLS
				// A metadata value is evaluated against marg6; any other value is used literally.
				if (MainLogic.isMetadata(e_code)) {
					e_code = CalculateMNoWriteJDebug(e_code, marg6);
				}

				String e_strcode = getParseListValue(xmlTargetNode, "strcode"); //NLS
				if (MainLogic.isMetadata(e_strcode)) {
					e_strcode = CalculateMNoWriteJDebug(e_strcode, marg6);
				}

				String e_key_r = getParseListValue(xmlTargetNode, "key_r"); //NLS
				if (MainLogic.isMetadata(e_key_r)) {
					e_key_r = CalculateMNoWriteJDebug(e_key_r, marg6);
				}

				//получение значений по pars
				int NumArgCount = to_int(getParseListValue(xmlTargetNode, "cnt"));
				if (isCtrlDebug()) {
					WriteDebugFile(" $code$=%s $strcode$=%s $key_r$=%s ",  //NLS
							e_code, e_strcode, e_key_r);
				}
				for (int j=1; j <= NumArgCount; j++) { 
					String row = String.valueOf(j);
					String att_name = getParseListValue(xmlTargetNode, row, "alias"); //NLS
					if (MainLogic.isMetadata(att_name)) {
						att_name = CalculateMNoWriteJDebug(att_name, marg6);
					}
					String att_value = getParseListValue(xmlTargetNode, row, "expr"); //NLS
					if (MainLogic.isMetadata(att_value)) {
						att_value = CalculateMNoWriteJDebug(att_value, marg6);
					} else {
						// A non-metadata expr names a key in marg6; e.g. expr "id" yields the
						// element's id attribute, or "" when it is absent.
						att_value = marg6.getOrDefault(att_value, "");
					}

					if (isCtrlDebug()) {
						WriteDebugFile(" %s=%s ", att_name, att_value); //NLS
					}

					//загрузка, если все заполнены
					if (!att_value.isEmpty() && !att_name.isEmpty() && !e_strcode.isEmpty() 
						&& !e_code.isEmpty() && !e_key_r.isEmpty()
						|| strLeft(att_name, 5).equals("$var$")) { //NLS
						// "$var$name" stores the value in variable name, "$file$path" appends it
						// to that file, and any other alias loads it as a cell of the computed
						// code, row and key.
						if (strLeft(att_name, 5).equals("$var$")) { //NLS
							//если есть запись $var$ 
							LoadBuf(dataModel.getKds(), dataModel.getDt(), "$", "$", att_name.substring(5), "$empty$", att_value); //NLS
						} else if (strLeft(att_name, 6).equals("$file$")) { //NLS
							try (OutputStreamWriter xFile = getFileWriter(att_name.substring(6), true)) {
								xFile.write(att_value);
							} catch (IOException e) {
								log.error("parseNodeAttrib.saveAttribNode", e);
							}
						} else {
							LoadBuf(dataModel.getKds(), dataModel.getDt(), e_code, e_strcode, att_name, e_key_r, att_value);
						}
					}
				}
			}
		} else {
			log.error("parseNodeAttrib: " + ERROR_DOM_OBJECT); //NLS RU
		}
	}

	//XMLChLoad(p_Fname,p_NameSpace)
	private String zXMLChLoad(List<String> pars) throws Exception {
		String fileName = getCrossPlatformFileName(pars.get(0));
		//NLS off
		final String targetNamespace = pars.get(1).trim().toLowerCase();

		Document doc = XMLHelper.getDocumentBuilder().parse(new File(fileName));
		Element root = doc.getDocumentElement();
		if (root != null) {
			root.setAttribute("targetNamespace", targetNamespace);
			xmlSchemasMap.put(targetNamespace, doc);
			//NLS on
			return "";
		} else {
			log.error("zXMLChLoad: root element is null"); //NLS EN
			return "Error";
		}
	}

	//XMLChClose()
	private String zXMLChClose() {
		xmlSchemasMap.clear();
		return "";
	}

	//XMLChTest()
	private String zXMLChTest() throws Exception {
		DomObject docPtr = getDocPtr();
		if (docPtr != null && !xmlSchemasMap.isEmpty()) {
			List<Source> schemas  = new ArrayList<>();
			for (Document item : xmlSchemasMap.values()) {
				schemas.add(new DOMSource(item));
			}
			//NLS off
			final SchemaFactory sf = XMLHelper.getSchemaFactory();
			Schema schema = sf.newSchema(schemas.toArray(new Source[schemas.size()]));
			
			Validator validator = schema.newValidator();
			validator.validate(new DOMSource(docPtr.getDoc()));
			//NLS on

			return "";
		} else {
			log.error("zXMLChTest: " + ERROR_DOM_OBJECT); //NLS RU
			return "Error";
		}
	}

	//XMLFileOpenSAX(fname)
	//===================================	
	private String zXMLFileOpenSAX(String fileName) throws Exception {
		fileName = getCrossPlatformFileName(fileName);
		try { 
			MyContentX pMc = new MyContentX(mainLogic, fileName);

			pMc.setOnlyTest(true);
			pMc.setCnt(0L);

			//проверка $RootOnly$
			int iMaxCnt = -1;
			String tmp = zGetVar("$RootOnly$");
			if (tmp != null && tmp.length() > 0) {
				iMaxCnt = to_int(tmp);
				if (iMaxCnt <= 0) {
					iMaxCnt = -1;
				}
			}
			pMc.setMaxCnt(iMaxCnt);

			SAXParser saxParser = XMLHelper.getSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(pMc);
			xmlReader.setErrorHandler(new SAXErrorHandlerImpl());

			try (InputStream inputStream = new FileInputStream(fileName))
	        {
				//NLS off
				xmlReader.parse(new InputSource(inputStream));
				//NLS on
			}
			return "";
		} catch (Exception e)	{
			log.trace("Parse result code: {}", e.getMessage());
			throw e;
		}
	}

	//=================================
	//API parselist
	//=================================

	//XMLAddParseEl(name, code, strcode, key_r, type, [alias, expr])
	private String zXMLAddParseEl(List<String> pars) {
		String name = pars.get(0);
		name = f_ldv_replace(name, "!", "", 0);
		if (!nodeRootName.isEmpty()) {
			name = name.replace("%root", nodeRootName); //NLS
		}

		if (progress != null) {
			progress.setInfo(name);
		}
		String code = pars.get(1);
		String strcode = pars.get(2);
		String key_r = pars.get(3);
		String type = pars.get(4);

		String cntStr = "0";
		// Parse-list storage is created on the base code and date the first time a rule is added.
		parseListCreate(dataModel.getKdsBase(), dataModel.getDtBase());

		int index = 5;
		int k = 1;
		//[alias, expr]
		while (index < pars.size()) {
			cntStr = String.valueOf(k++);
			String alias = pars.get(index++);
			//parselist[name];alias:=alias;
			parseListLoad(name, "alias", cntStr, alias); //NLS
			String expr = pars.get(index++);
			// An expr of "{}" is stored as empty, which parseNodeAttrib then looks up as key "" in
			// its map.
			if ("{}".equals(expr)) {
				expr = "";
			}
			//parselist[name];expr:=expr;
			parseListLoad(name, "expr", cntStr, expr); //NLS
		}
		//parselist[name];name:=name;
		parseListLoad(name, "name", name); //NLS
		//parselist[name];cnt:=k;
		parseListLoad(name, "cnt", cntStr); //NLS
		//parselist[name];type:=type
		parseListLoad(name, "type", type); //NLS
		//parselist[name];strcode:=strcode
		parseListLoad(name, "strcode", strcode); //NLS
		//parselist[name];code:=code
		parseListLoad(name, "code", code); //NLS
		//parselist[name];key_r:=key_r
		parseListLoad(name, "key_r", key_r); //NLS

		return "";
	}

	//XMLClearParseList() - очистка списка \parselist
	private String zXMLClearParseList() {
		String kds_base = dataModel.getKdsBase();
		String dt_base = dataModel.getDtBase();
		Map<String, Map<String, String>> strMap = dataModel.getStrMap(kds_base, dt_base, "$attrib$2", "$attrib$"); //NLS
		if (strMap != null) {
			strMap.remove("$ParseList$"); //NLS
		}
		dataModel.removeCodeMap(kds_base, dt_base, "$ParseList$"); //NLS
		parseList = null;
		return "";
	}

	//XMLChTestFW(p_xml_file,p_xsd_file_url)
	private String zXMLChTestFW(List<String> pars) {
		return XMLHelper.validateSchemaXSD(getCrossPlatformFileName(pars.get(0)), getCrossPlatformFileName(pars.get(1)), 
									xmlns, MetaDAO.getOkud(mainLogic.getCode()), getTempPath(), 
									mainLogic.getXsdValidateError(), mainLogic.getXmlFile());
	}

	//XMLMakeCanon(p_input,p_output)
	private String zXMLMakeCanon(List<String> pars) {
		return XMLHelper.canonicalizeTruncated(getCrossPlatformFileName(pars.get(0)), getCrossPlatformFileName(pars.get(1)));
	}

	//XMLLoadGroupSAX(fname,p_MaxCnt)
	private String zXMLLoadGroupSAX(List<String> pars) throws Exception {
		String fileName = getCrossPlatformFileName(pars.get(0));
		if (fileName.isEmpty()) {
			throw new Exception("Имя файла неопределено"); //NLS RU
		}

		try {
			myContentX = new MyContentX(mainLogic, fileName);
	 		if (isCtrlDebug()) {
	 			WriteDebugFile("\r\n\tСтарт PrintApp XMLLoadGroupSAX\r\n"); //NLS RU
	 		}

			myContentX.setOnlyTest(false);
			myContentX.setCnt(0L);
			myContentX.setMaxCnt(to_int(pars.get(1)));
			int iMaxLenErr = to_int(zGetVar("$MaxLenErr$"));
			if (iMaxLenErr > 0) {
				myContentX.setMaxLenErr(iMaxLenErr);
			}

			SAXParser saxParser = XMLHelper.getSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(myContentX);
			xmlReader.setErrorHandler(new SAXErrorHandlerImpl());
			
			try (InputStream inputStream =  
					new FileInputStream(fileName)) {
				//NLS off
				xmlReader.parse(new InputSource(inputStream));
				//NLS on
			}
			if (isCtrlDebug()) {
				WriteDebugFile("\r\n\tСтоп PrintApp XMLLoadGroupSAX\t"); //NLS RU
			}
		} catch (MySAXTerminatorException e) {
			return "";
		} finally {
			if (myContentX != null) {
				myContentX.close_stat_thread();
				myContentX = null;
			}
		}
		return "";
	
	}

	//XMLAddKA(p_inputfile,p_nodeName,p_applicationName_N,p_data_N,[p_attr_name1,p_attr_val1,..])
	private String zXMLAddKa(List<String> pars) throws Exception {
		String sarg1 = getCrossPlatformFileName(pars.get(0));
		String sarg2 = pars.get(1);
		String sarg3 = pars.get(2);
		String sarg4 = pars.get(3);

		//NLS off
		String sarg5 = zGetVar("$XMLOutFileName$");
		if (sarg5.isEmpty()) {
			sarg5 = sarg1 + ".xml"; 
		} else {
			sarg5 = getCrossPlatformFileName(sarg5);
		}

		String encoding = zGetVar("$XMLEncoding$", ENCODING_DEFAULT);
		
		AttributesImpl pMXAttr = new AttributesImpl();
		int index = 4;
		while (index < pars.size()) {
			final String name = pars.get(index++);
			final String value = pars.get(index++);
			pMXAttr.addAttribute(//NLS
					"",  //NLS
					name, name, //NLS
					"", //NLS
					value);
			//NLS on
		}

		SAXParser saxParser = XMLHelper.getSAXParser();
		boolean isFactoryProblem = true;

		XMLReader xmlReader = saxParser.getXMLReader();

		if (xmlReader != null) {
			SAXTransformerFactory saxTransformerFactory =
				(SAXTransformerFactory) SAXTransformerFactory.newInstance();
			
			TransformerHandler transformerHandler = saxTransformerFactory.newTransformerHandler();

			if (transformerHandler != null) {
				final Transformer transformer = transformerHandler.getTransformer();

				if (transformer != null) {
					MyContentToSave myContentToSave = new MyContentToSave(transformerHandler);

					if (myContentToSave != null) {
						myContentToSave.addControlNode(sarg2, sarg3, sarg4, pMXAttr);

						try (OutputStream outputStream = new FileOutputStream(sarg5))
				        {
							transformer.setOutputProperty(OutputKeys.ENCODING, encoding); //NLS
							transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");  //NLS
							transformer.setOutputProperty(OutputKeys.INDENT, "yes");      //NLS

							transformerHandler.setResult(new StreamResult(outputStream));
							xmlReader.setContentHandler(myContentToSave);
							xmlReader.setErrorHandler(new SAXErrorHandlerImpl());
							try (InputStream inputStream =  
									new FileInputStream(sarg1)) {
								xmlReader.parse(new InputSource(inputStream));
							}
				        }
						isFactoryProblem = false;
					}
				}
			}
		}
		// Reached when the reader, transformer handler or transformer was null, so no output was
		// produced.
		if (isFactoryProblem) {
			//NLS off
			throw new SAXException("Some object is null. Can'not proceed.");
			//NLS on
		}
		return "";
	}

	private String zXMLXSLT(List<String> pars) {
		return XMLHelper.xSLT(getCrossPlatformFileName(pars.get(0)), 
							  getCrossPlatformFileName(pars.get(1)), 
							  getCrossPlatformFileName(pars.get(2)));
	}

	/**
	 * Reads control results for MainLogic's bik, date and group code and appends a protocol
	 * element as the last child of the element stored at $NodeRoot$. Each row becomes a message
	 * with a code attribute from getCodeControl, a status and the text "group: text", or just the
	 * text when the group is null. With no rows a single message with status "0" is written; in
	 * both cases the protocol's id is stored in $XML$ under its element name.
	 */
	private String zXmlProtocolControlDOM() {
		DomObject docPtr = getDocPtr();
		if (docPtr == null) {
			log.error("zXmlProtocolControlDOM: " + ERROR_DOM_OBJECT); //NLS RU
			return "Error";
		}

		Element root = docPtr.getElement(zGetEl("$XML$", "XML", "$NodeRoot$"));
		if (root == null) {
			log.error("zXmlProtocolControlDOM: не найден родительский узел"); //NLS RU
			return "Error";
		}

		//NLC off
		ResultSet resultSet = null;		
		try {
			resultSet = MetaDAO.freeQueryR(
					"select status, errno, errtxt, errgrp from frm_ctrl_data where id in " +
					"(select id from frm_ctrl where bik=? and rdate=? and code=?)", 
					mainLogic.getBik(), mainLogic.getDate(), mainLogic.getGroupcode());
			
			// isBeforeFirst is false for an empty result, which selects the single-message branch.
			if (resultSet.isBeforeFirst()) {
				Element elemNoteErrors = docPtr.getDoc().createElement(ELEMENT_PROTOCOL_CONTROL);	
				while (resultSet.next()){
					Element elemCode = docPtr.getDoc().createElement(ELEMENT_PROTOCOL_CONTROL_MESSAGE); //NLS
					final String kod = getCodeControl(resultSet.getString(2));
					if (kod != null) {
						elemCode.setAttribute("Код", kod); //NLS
					}
					elemCode.setAttribute("Статус", resultSet.getString(1)); //NLS
					final String errgrp = resultSet.getString(4);
					elemCode.appendChild(docPtr.getDoc().createTextNode(
							errgrp != null ? errgrp + ": " + resultSet.getString(3)
										   : resultSet.getString(3))); //NLS
					elemNoteErrors.appendChild(elemCode); //NLS
				   }

				root.appendChild(elemNoteErrors); //NLS
				zSetEl("$XML$", "XML", ELEMENT_PROTOCOL_CONTROL, docPtr.putNode(elemNoteErrors));
			} else {
				Element elemCode = docPtr.getDoc().createElement(ELEMENT_PROTOCOL_CONTROL_MESSAGE); 
				elemCode.setAttribute("Статус", ELEMENT_PROTOCOL_CONTROL_STATUS); 
				elemCode.appendChild(docPtr.getDoc().createTextNode(
						getProtocolControlExecutedText()));
				Element elemNoteErrors = docPtr.getDoc().createElement(ELEMENT_PROTOCOL_CONTROL);
				elemNoteErrors.appendChild(elemCode); //NLS
				root.appendChild(elemNoteErrors); //NLS

				zSetEl("$XML$", "XML", ELEMENT_PROTOCOL_CONTROL, docPtr.putNode(elemNoteErrors));
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
			return "Error";
		} finally {
			MetaDAO.Close(resultSet);
		}
		return "";
		//NLS on
	}

	/**
	 * Writes the same protocol structure through the XmlWriter at its current position, passing
	 * code and status to writeElement where the DOM variant sets attributes. Any exception, not
	 * only SQL errors, is logged and yields "Error".
	 */
	private String zXmlProtocolControlSAX() {
		ResultSet resultSet = null;
		try {
			resultSet = MetaDAO.freeQueryR(
					"select status, errno, errtxt, errgrp from frm_ctrl_data where id in " + //NLS
					"(select id from frm_ctrl where bik=? and rdate=? and code=?)", //NLS
					mainLogic.getBik(), mainLogic.getDate(), 
					mainLogic.getGroupcode());
			if (resultSet.isBeforeFirst()) {
				xmlWriter.writeElementStart(ELEMENT_PROTOCOL_CONTROL);
				while (resultSet.next()) {  
					xmlWriter.writeElementStart(ELEMENT_PROTOCOL_CONTROL_MESSAGE);
					final String kod = getCodeControl(resultSet.getString(2));
					if (kod != null) {
						xmlWriter.writeElement("Код", kod); //NLS
					}
					xmlWriter.writeElement("Статус", resultSet.getString(1)); //NLS

					//NLS off
					final String errgrp = resultSet.getString(4);
					xmlWriter.writeElementText(
							errgrp != null ? errgrp + ": " + resultSet.getString(3)
										   : resultSet.getString(3)
					);
					//NLS on
					xmlWriter.writeElementEnd(ELEMENT_PROTOCOL_CONTROL_MESSAGE);
				}
				xmlWriter.writeElementEnd(ELEMENT_PROTOCOL_CONTROL);
			} else {
				xmlWriter.writeElementStart(ELEMENT_PROTOCOL_CONTROL);
				xmlWriter.writeElementStart(ELEMENT_PROTOCOL_CONTROL_MESSAGE);
				xmlWriter.writeElement("Статус", ELEMENT_PROTOCOL_CONTROL_STATUS); //NLS
				xmlWriter.writeElementText(
						getProtocolControlExecutedText());
				xmlWriter.writeElementEnd(ELEMENT_PROTOCOL_CONTROL_MESSAGE);
				xmlWriter.writeElementEnd(ELEMENT_PROTOCOL_CONTROL);
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			return "Error";
		} finally {
			MetaDAO.Close(resultSet);
		}
		return "";
	}

	/**
	 * Keeps the part before the first '.' or ',' found after position 0 and returns it only if
	 * StringUtils.isNatural accepts it and its value is above zero. E.g. "12.3" gives "12" and
	 * "7,5" gives "7"; "0" gives null, and ".5" stays unchanged because its dot is at position 0,
	 * then fails the check.
	 */
	private static String getCodeControl(String value) {
		if (value != null) {
			int posDot = value.indexOf('.');
			int posComma = value.indexOf(',');
			int pos;
			if (posDot > 0) {
				if (posComma > 0) {
					pos = Math.min(posDot, posComma);
				} else {
					pos = posDot;
				}
			} else if (posComma > 0) {
				pos =  posComma;
			} else {
				pos = 0;
			}
			
			if (pos != 0) {
				value = value.substring(0, pos);
			}

			if (StringUtils.isNatural(value) && Integer.valueOf(value) > 0) {
				return value;
			}
		}
		return null;
	}

	/**
	 * The writer's presence selects streaming or DOM output for the protocol.
	 */
	private String zXmlProtocolControl() {
		return xmlWriter != null ? zXmlProtocolControlSAX()	: zXmlProtocolControlDOM();
	}

	/**
	 * With no supplier status available the protocol reports that control was not carried out.
	 */
	private String getProtocolControlExecutedText() {
		boolean executed = false;
		SupplierFormStatus supplierFormStatus = mainLogic.getSupplierFormStatus();
		if (supplierFormStatus != null) {
			executed = supplierFormStatus.get();
		} else {
			log.error("getSupplierFormStatus is null; executed set false");
		}
		return executed ? ELEMENT_PROTOCOL_CONTROL_SUCCESS 
						: ELEMENT_PROTOCOL_CONTROL_NO_EXECUTED;
	}

	/**
	 * Sets overrides for $StrNot$ and $EmpAtr$. A first parameter starting with "~" is also split
	 * into entries whose last backslash separates element path from attribute; e.g.
	 * "~Root\\Item\\code~Root\\Item\\name" gives {"Root\\Item": {code, name}}. Entries without a
	 * backslash are ignored, and a trailing backslash is an error.
	 */
	private String zXMLDopAttrSax(List<String> pars) {
		dopAttrStrNot = pars.get(0);
		if (dopAttrStrNot.startsWith("~")) {
			dopAttrStrNotMap = new HashMap<>();
			for (String attr : dopAttrStrNot.substring(1).split("~")) {
				int pos = attr.lastIndexOf('\\');
				if (pos != -1) { 
					//разделитель в конце - нет имени атрибута
					if (pos == attr.length() - 1) {
						log.error("zXMLDopAttrSax: неизвестный формат");
						return "Error";
					}
					String element = attr.substring(0, pos); 
					Set<String> attrs = dopAttrStrNotMap.get(element);
					if (attrs == null) {
						dopAttrStrNotMap.put(element, attrs = new HashSet<>());
					}
					attrs.add(attr.substring(pos+1));
				}
			}
		}
		dopAttrEmpAtr = pars.get(1);
		return "";
	}



	//================================================================================================
	//CalculateMNoWriteJDebug
	//================================================================================================
	
	//проверяет, надо ли писать информацию в протокол контроля
	private boolean writeControlProtocol(String nodeName, boolean bStartWriteNode) {
		// At an element start the names ПояснениеОшибок and ИнфПК trigger the protocol, and at an
		// element end Пояснение or the root name does, case-insensitively. The flag is cleared
		// first so the nested doFunc call cannot trigger again, and true is returned when that
		// call returned anything but "".
		boolean bWrite = false;
		if (bStartWriteNode) {
			if (("ПояснениеОшибок".equalsIgnoreCase(nodeName))
				|| ("ИнфПК".equalsIgnoreCase(nodeName))) {
				bWrite = true;
			}
		} else if (("Пояснение".equalsIgnoreCase(nodeName))
				|| (nodeRootName.equalsIgnoreCase(nodeName))) {
			bWrite = true;
		}

		if (bWrite) {
			bWriteControlProtocol = false;
			return !doFunc(CoreFunc.XMLPROTOCOLCONTROL, Collections.emptyList()).isEmpty();
		}
		return false;
	}
	
	/**
	 * Evaluates with control-debug output suspended and restores the previous setting in finally,
	 * even when evaluation throws; the result is passed through zRemS.
	 */
	private String CalculateMNoWriteJDebug(List<ru.ixravik.delta.core.engine.Element> elements, Map<String, String> buf) {
		boolean CtrlDebug = this.isCtrlDebug();		
		try {
			this.setCtrlDebug(false);    			   
			return zRemS(CalculateM(elements, buf));
		} finally {
			this.setCtrlDebug(CtrlDebug);
		}
	}

	/**
	 * Looks up stored metadata by name and evaluates it against the given map.
	 */
	private String CalculateMNoWriteJDebug(String elements, Map<String, String> buf) {
		return CalculateMNoWriteJDebug(mainLogic.storageElements.get(elements), buf);
	}
	
	//================================================================================================
	//ParseList UTIL
	//================================================================================================
	private void parseListCreate(String bik, String dt) {
		//NLS off
		if (parseList == null) {
			// Fetched only on the first call, so later calls keep the map obtained then.
			parseList = dataModel.getCodeMap(bik, dt, "$ParseList$", true);
		}
		//NLS on
	}

	//parselist[key_r];colname:=pars
	private void parseListLoad(String strcode, String colcode, String key_r, String value) {
		// Rules are written as cells of the data model; writing before parseListCreate throws,
		// which zXMLAddParseEl prevents by creating the list first.
		if (parseList != null) {
			//NLS off
			dataModel.setColMapValue(parseList, strcode, key_r, colcode, value);
			//NLS on
		} else {
			throw new RuntimeException("parseList is null");
		}
	}

	//parselist[key_r];colname:=pars
	private void parseListLoad(String strcode, String colcode, String value) {
		// Single-valued fields such as name, cnt, type and code are stored under the "$empty$"
		// row.
		parseListLoad(strcode, colcode, "$empty$", value);
	}

	//pars := parselist[key_r];colname
	private String getParseListValue(String strcode, String keyr, String colcode) {
		// Nesting is row key, then rule name, then column; any missing level gives "". E.g.
		// ("Root/Item", "1", "alias") returns the first alias of that rule.
		if (parseList != null) {
			Map<String, Map<String, String>> strMap = (Map) parseList.get(keyr);
			if (strMap != null) {
				Map<String, String> colMap = strMap.get(strcode);
				if (colMap != null) {
					String value = colMap.get(colcode);
					if (value != null) {
						return value;
					}
				}
			}
		}
		return "";
	}

	//pars := parselist[key_r];colname
	private String getParseListValue(String strcode, String colcode) {
		return getParseListValue(strcode, "$empty$", colcode);
	}

	/**
	 * Only for the ИнфПК element and only while no protocol is pending, the configured version
	 * numbers and dates are added as attributes on a copy, so the caller's list is left unchanged.
	 * Because writeControlProtocol clears the flag before this runs, ИнфПК receives them even when
	 * it triggered the protocol.
	 */
	private List<String> setInfoPK(List<String> pars, String nodeName) {
		//NLS off
		if (!bWriteControlProtocol && "ИнфПК".equals(nodeName)) {
			List<String> result = new ArrayList<>(pars);
			setInfoPK(result, "НомерВерсииПК", Config.getPluginVersion());
			setInfoPK(result, "ДатаВерсииПК", Config.getPluginDate());
			setInfoPK(result, "НомерВерсииМета", Config.getMetaVersion());
			setInfoPK(result, "ДатаВерсииМета", Config.getMetaDate());
			return result;
		}
		//NLS on
		return pars;
	}

	//анализ необходимости записи протокола контроля
	private void checkRequiredProtocolControl(final String xmlns) {
		//NLS off
		if (xmlns == null || xmlns.isEmpty()) {
			// Recording "" stops further checks, since they only run while xmlns is null.
			log.warn("Атрибут xmlns не обнаружен");
			this.xmlns = "";
		} else {
			// The protocol is required if MainLogic demands it, or else if the XSD derived from
			// the namespace says so; any failure becomes a StopException, which doFunc rethrows to
			// end the run.
			this.xmlns = xmlns;
			try {
				bWriteControlProtocol = mainLogic.isWriteControlProtocol();
				if (!bWriteControlProtocol) {
					String fileName = XMLHelper.getXsdFileNameFromXmlNs(xmlns);
					fileName = XMLHelper.getPathNameXSD(fileName);
					if (XMLHelper.isRequiredProtocolControl(fileName)) {
						bWriteControlProtocol = true;
						log.warn("XSD требует запись протокола контроля");
					}
				}
			} catch (Exception e) {
				throw new StopException(e);
			}
		}
		//NLS on
	}

	/**
	 * Edits a flat name/value list in place: a non-empty value replaces the entry after the name
	 * or appends a new pair, while a null or empty value removes the pair. The second
	 * remove(index) deletes the value, which has shifted into the name's place; e.g. [A, "", X, 1]
	 * with X empty becomes [A, ""].
	 */
	private static void setInfoPK(List<String> pars, String name, String value) {
		int index = pars.indexOf(name);
		
		if (value != null && !value.isEmpty()) {
			if (index != -1) {
				pars.set(index+1, value);
			} else {
				pars.add(name);
				pars.add(value);
			}
		} else {
			if (index != -1) {
				pars.remove(index);
				pars.remove(index);
			}
		}
	}

	/**
	 * Uses the DOM local name when the node has one, otherwise strips any prefix from the
	 * qualified name; e.g. "ns:Item" gives "Item", and "Item" is returned whole.
	 */
	private static String getLocalNodeName(Node node) {
		String name = node.getLocalName();
		if (name != null) {
			return name;
		}
		name = node.getNodeName();
		int col = name != null ? name.indexOf(':') : 0;
		return col > 0 ? name.substring(col + 1) : name;
	}

}
