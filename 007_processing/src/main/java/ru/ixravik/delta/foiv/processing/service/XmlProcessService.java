/*
 * Turns inbound XML replies into a check-result map, writes confirmation XML files, validates
 * uploaded XML against XSD schemes, and writes a header XML for transfers. parseXml reads the
 * result code from one of three layouts chosen by the FoivItv value. The batch
 * createXmlDocument(ConfirmParams) screens each file name, builds a ConfirmInfo for each accepted
 * one and calls the single-file createXmlDocument(ConfirmInfo), which writes one DOM tree as a
 * windows-1251 file. validateXml picks an XSD scheme from a classpath JSON list by file-name
 * prefix and date window, checks the upload, and records the outcome in a text protocol.
 * createHeaderXml is separate and writes a fixed Заголовок.xml into the transfer folder.
 */
package ru.ixravik.delta.foiv.processing.service;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.ixravik.delta.foiv.common.enums.FoivDir;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournal;
import ru.ixravik.delta.foiv.common.repo.ProcessingJournalRepository;
import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.utility.DateUtil;
import ru.ixravik.delta.foiv.common.utility.FileUtil;
import ru.ixravik.delta.foiv.common.utility.XmlUtil;
import ru.ixravik.delta.foiv.common.utility.exception.XmlCheckException;
import ru.ixravik.delta.foiv.processing.enums.Direction;
import ru.ixravik.delta.foiv.processing.enums.FileValidateStatus;
import ru.ixravik.delta.foiv.processing.exception.TagNotFoundException;
import ru.ixravik.delta.foiv.processing.model.ConfirmCreateInfo;
import ru.ixravik.delta.foiv.processing.model.ConfirmInfo;
import ru.ixravik.delta.foiv.processing.model.ConfirmParams;
import ru.ixravik.delta.foiv.processing.model.ErrorFileInfo;
import ru.ixravik.delta.foiv.processing.model.TransferInfo;
import ru.ixravik.delta.foiv.processing.model.ValidateInfo;
import ru.ixravik.delta.foiv.processing.model.ValidationScheme;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;
import ru.ixravik.delta.foiv.profile.exception.MismatchedItvParType;
import ru.ixravik.delta.foiv.profile.exception.MultiProfileException;
import ru.ixravik.delta.foiv.profile.model.enums.BankPar;
import ru.ixravik.delta.foiv.profile.service.MultiProfileParService;

/**
 * Spring singleton; its methods share only the injected beans and the constants below, with no
 * per-call state kept in fields.
 */
@Service
public class XmlProcessService {
    private static final Logger log = LoggerFactory.getLogger(XmlProcessService.class);

    /**
     * Used to resolve classpath resources: the scheme list JSON and the XSD files.
     */
    @Autowired
    private ApplicationContext app;
    @Autowired
    private ConfigService configService;
    @Autowired
    private ProcessingJournalRepository processingJournalRepository;
    @Autowired
    private UtilityProcessService utilityProcessService;
    @Autowired
    private MultiProfileParService profileParService;

    /**
     * JSON resource whose "validation_schemes" array gives the prefix, date window and XSD file
     * names used by validateXml.
     */
    private static final String SCHEMES = "classpath:json/validation_schemes.json";
    /**
     * Prepended to every XSD name from the scheme list, so entries name files relative to the xsd
     * classpath folder.
     */
    private static final String XSD_PREFIX = "classpath:xsd/";
    /**
     * Sub-folder under the ROOT directory where validateXml writes its text protocols.
     */
    private static final String CHECK_CATALOG = "xsd_check_logs";
    /**
     * Map key under which parseXml stores the result code; "checkMessage" is the other key it may
     * fill.
     */
    private static final String CHECK_CODE = "checkCode";
    /**
     * Appears only in the missing-tag error message when the result element has no code attribute.
     */
    private static final String CHECK_CODE_NAME = "КодРезПроверки";
    private static final String CHECK_CODE_MESSAGE = "Пояснение";
    /**
     * Log pattern shared by the batch confirmation checks: file name first, then the reason.
     */
    private static final String MSG_STRING = "createXmlDocument: '{}' {}";
    /**
     * Takes the missing tag name, so each TagNotFoundException says which tag was absent.
     */
    private static final String TAG_NOT_FOUND_ERROR = "Не найден тэг %s";

    /**
     * Returns the text of the first element with the given tag name anywhere in the document, or
     * null when there is none.
     */
    public static String getNodeValue(Document doc, String tagName) {
        // DOM matches on the qualified tag name, so an element written with a namespace prefix
        // would not be found by its plain local name.
        NodeList nodeList = doc.getElementsByTagName(tagName);
        if (nodeList.getLength() > 0) {
            Node node = nodeList.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return node.getTextContent();
            }
        }
        return null;
    }

    /**
     * Parses the file and returns a map with "checkCode" always set on normal return and
     * "checkMessage" set only when the layout carries an explanation or error count; an absent
     * code ends in TagNotFoundException instead.
     */
    public Map<String, String> parseXml(File innerFile, FoivItv itvIn) throws ParserConfigurationException, IOException, SAXException, TagNotFoundException {
        log.trace("parseXml: innerFile '{}' itvIn '{}'", innerFile.toString(), itvIn.getId());
        Map<String, String> checkMap = new HashMap<>();

        // creating a DocumentBuilderFactory instance
        // by calling static newInstance() method
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The parser does no DTD validation and is namespace aware, resolves no XInclude and
        // leaves entity references unexpanded; the attributes below turn on secure processing and
        // allow no protocol for external DTDs or schemas.
        factory.setValidating(false);
        factory.setNamespaceAware(true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        // Set various features and properties to make the parser more secure
        factory.setAttribute("http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE);
        // Prohibit access to external DTD and schemes
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");

        // creating object of DocumentBuilder class
        DocumentBuilder builder = factory.newDocumentBuilder();
        // creating Document instance using parse() method of
        // DocumentBuilder class and storing it in Document class object
        Document doc = builder.parse(innerFile);
        // To make document more formal
        doc.getDocumentElement().normalize();

        // ITV_XZ replies use plain REZ_ES and ERRORS_ES elements and return early, skipping the
        // attribute lookup used by the other layouts.
        if (itvIn == FoivItv.ITV_XZ) {
            String checkCode = getNodeValue(doc, "REZ_ES");
            String errorCount = getNodeValue(doc, "ERRORS_ES");
            log.trace("ParseXml: REZ_ES '{}' ERRORS_ES '{}'", checkCode, errorCount);
            checkMap.put(CHECK_CODE, checkCode);
            // "0" means success and leaves only the code in the map; for REZ_ES "2" and ERRORS_ES
            // "5" the map gets checkMessage "Количество ошибок: 5". If ERRORS_ES is missing,
            // String.format prints "null" as the count.
            if (checkCode == null || !checkCode.equals("0")) {
                // A missing REZ_ES is an error and not a result, so the code stored as null above
                // is never returned.
                if (checkCode == null) {
                    throw new TagNotFoundException(String.format(TAG_NOT_FOUND_ERROR, "REZ_ES"));
                } else {
                    checkMap.put("checkMessage", String.format("Количество ошибок: %s", errorCount));
                }
            }
            return checkMap;
        }

        // ITV_MZ replies carry the result on a Результат element, matching what createXmlDocument
        // writes for PB types; every other FoivItv uses РезПроверки, as in the ITV_NS layout
        // written there.
        String tagName;
        if (itvIn == FoivItv.ITV_MZ) {
            tagName = "Результат";
        } else {
            tagName = "РезПровер" + "ки";
        }
        NodeList nodeList = doc.getElementsByTagName(tagName);
        // When several result elements exist, the last one in document order is used.
        Node node = nodeList.getLength() > 0 ? nodeList.item(nodeList.getLength() - 1) : null;

        if (node == null) {
            throw new TagNotFoundException(String.format(TAG_NOT_FOUND_ERROR, tagName));
        }

        NamedNodeMap attrList = node.getAttributes();
        // Attribute names are compared case-insensitively; any other attributes on the node are
        // ignored.
        for (int i = 0; i < attrList.getLength(); i++) {
            log.trace("ParseXml: attrListLength '{}' nodeName '{}' nodeValue '{}'", attrList.getLength(), attrList.item(i).getNodeName(), attrList.item(i).getNodeValue());
            if (attrList.item(i).getNodeName().equalsIgnoreCase("КодРезПроверки")) {
                checkMap.put(CHECK_CODE, attrList.item(i).getNodeValue());
            } else if (attrList.item(i).getNodeName().equalsIgnoreCase("Пояснение")) {
                checkMap.put("checkMessage", attrList.item(i).getNodeValue());
            }
        }
        // The element can be present without its code attribute; that case is reported under the
        // attribute name and not the element name.
        if (checkMap.get(CHECK_CODE) == null) {
            throw new TagNotFoundException(String.format(TAG_NOT_FOUND_ERROR, CHECK_CODE_NAME));
        }
        return checkMap;
    }

    /**
     * Builds one confirmation document from confirmInfo and writes it as
     * ptType_baseName[_ffff].xml into ptPath; the ptType prefix decides which of the two layouts
     * is used.
     */
    public void createXmlDocument(ConfirmInfo confirmInfo) throws ParserConfigurationException, TransformerException {
        log.info("createXmlDocument: confirmInfo '{}'", confirmInfo);
        // Any ptType starting with "PB" (for example PB1 or PB2) gets the Результат layout; every
        // other type, such as PT2, gets the РезПроверки layout.
        FoivItv itv = confirmInfo.getPtType().startsWith("PB") ? FoivItv.ITV_MZ : FoivItv.ITV_NS;

        //creating a DocumentBuilderFactory instance by calling the newInstance() method
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Disable expansion of entity references
        factory.setExpandEntityReferences(false);

        // The builder is only used to create an empty document, so no parser hardening is needed
        // beyond the entity setting.
        DocumentBuilder builder = factory.newDocumentBuilder();

        //  creating a new instance of a DOM to build a DOM tree with
        Document document = builder.newDocument();

        //  Creating the root element of a document
        Element root = document.createElement("Файл");
        document.appendChild(root);

        // Both layouts stamp a fresh random UUID as the document id, so two runs for the same file
        // never produce the same id.
        if (itv == FoivItv.ITV_NS) {
            root.setAttribute("xmlns", "urn:cbr-741P:PT:v1.01..3");
            root.setAttribute("ИдПодтв", UUID.randomUUID().toString());
            // The original file name is recorded without its extension, so "ABC.ARJ" is written as
            // "ABC".
            root.setAttribute("ИмяФайла", FilenameUtils.removeExtension(confirmInfo.getFileName()));
            // The check time is the local server time at the moment of building, formatted without
            // a zone offset.
            root.setAttribute("ДатаВремяПроверки", DateUtil.fromDate(Timestamp.valueOf(LocalDateTime.now()), "yyyy-MM-dd'T'HH:mm:ss"));

            // Creating Elements
            Element checkResultElement = document.createElement("РезПроверки");
            root.appendChild(checkResultElement);
            // The code is copied as given; the batch caller only rejects "01" for ARJ files and
            // does not check the format.
            checkResultElement.setAttribute("КодРезПроверки", confirmInfo.getCheckCode());
            // Пояснение is optional and is written only when a description was supplied; parseXml
            // likewise treats it as optional.
            if (confirmInfo.getDesc() != null) {
                checkResultElement.setAttribute("Пояснение", confirmInfo.getDesc());
            }
        } else {
            // This layout also records the plugin version from ConfigService and the sender's
            // phone, position and name from confirmInfo.
            root.setAttribute("xmlns", "urn:cbr-440P:pod4:v4.00..3");
            root.setAttribute("ИдЭС", UUID.randomUUID().toString());
            root.setAttribute("ТипИнф", "ПОДБНПРИНТ");
            root.setAttribute("ВерсПрог", "РФОИВ " + configService.getPluginVersion());

            root.setAttribute("ТелОтпр", confirmInfo.getPhone());
            root.setAttribute("ДолжОтпр", confirmInfo.getPosition());
            root.setAttribute("ФамОтпр", confirmInfo.getFio());
            root.setAttribute("ВерсФорм", "4.00");

            // создаем элемент ПОДБНПРИНТ
            Element podbnpritElement = document.createElement("ПОДБНПРИНТ");
            root.appendChild(podbnpritElement);

            // создаем элемент ДОКНО
            Element docnoElement = document.createElement("ДОКНО");
            podbnpritElement.appendChild(docnoElement);
            docnoElement.setAttribute("ИмяФайла", FilenameUtils.removeExtension(confirmInfo.getFileName()));
            docnoElement.setAttribute("ДатаВремяПроверки", DateUtil.fromDate(Timestamp.valueOf(LocalDateTime.now()), "yyyy-MM-dd'T'HH:mm:ss"));

            // создаем элемент Результат
            Element resultElement = document.createElement("Результат");
            podbnpritElement.appendChild(resultElement);
            resultElement.setAttribute("КодРезПроверки", confirmInfo.getCheckCode());

            if (confirmInfo.getDesc() != null) {
                resultElement.setAttribute("Пояснение", confirmInfo.getDesc());
            }
        }
        //  Mark the xml document as standalone
        document.setXmlStandalone(true);
        // create a new DOMSource with the document object
        DOMSource dom = new DOMSource(document);

        //  Use a Transformer for output
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Output is serialised with secure processing on and no external DTD or stylesheet access
        // allowed.
        transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        // The indent-number attribute sets the indent to 3 spaces; together with INDENT "yes" this
        // gives readable nested output.
        transformerFactory.setAttribute("indent-number", 3);
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
        // The declaration is kept and states windows-1251, and the bytes are written in that
        // encoding.
        transformer.setOutputProperty(OutputKeys.ENCODING, "windows-1251");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        StringBuilder ptFileName = new StringBuilder();
        // Example: ptType "PB2", file "ABC.xml" and ffff "0001" give "PB2_ABC_0001.xml"; for any
        // other type the ffff suffix is left out, giving "PT2_ABC.xml".
        ptFileName.append(confirmInfo.getPtType()).append("_")
                .append(FilenameUtils.removeExtension(confirmInfo.getFileName()))
                .append(confirmInfo.getPtType().equalsIgnoreCase("PB2") ? "_" + confirmInfo.getFfff() : "")
                .append(".xml");
        // The composed name is normalised only for this check; the unnormalised string is what
        // becomes the output file name.
        Path relativeName = Paths.get(ptFileName.toString()).normalize();
        // A name that normalises to an absolute path or starts with ".." is refused with a
        // TransformerException, which the batch caller records as a per-file error.
        if (relativeName.isAbsolute() || relativeName.startsWith("..")) {
            throw new TransformerException(String.format("Недопустимое имя файла %s", confirmInfo.getFileName()));
        }
        // create a StreamResult object to hold the output stream
        StreamResult result = new StreamResult(new File(confirmInfo.getPtPath(), ptFileName.toString()));
        //  transform the DOM source into the stream result
        transformer.transform(dom, result);
    }

    /**
     * Runs the per-file screening below for each name in confirmParams, writes a confirmation for
     * each file that passes, and returns success only when no file produced an error.
     */
    public ConfirmCreateInfo createXmlDocument(ConfirmParams confirmParams) throws MultiProfileException, MismatchedItvParType {
        List<ErrorFileInfo> errorFileInfoList = new ArrayList<>();

        // The BIK is looked up only for PB2 requests that name a branch; otherwise the branch-name
        // check below is skipped.
        String bik = null;
        if (confirmParams.getPtType().equalsIgnoreCase("PB2") && confirmParams.getStrId() != null) {
            bik = profileParService.getBankStringPar(confirmParams.getStrId(), BankPar.BIK);
        }

        for (String fileName : confirmParams.getFileName()) {
            // The file name must contain the BIK without its first two characters; for "123456789"
            // the name must include "3456789". A BIK shorter than two characters would throw here.
            if (bik != null && !fileName.contains(bik.substring(2))) {
                String message = String.format("Наименование файла не соответствует выбранному идентификатору филиала %s", confirmParams.getStrId());
                log.error(MSG_STRING, fileName, message);
                errorFileInfoList.add(new ErrorFileInfo(fileName, message));
                continue;
            }
            // Extra rules apply only to ARJ archives: they must be journaled as inbound, cannot
            // get PB2 or PT2 confirmations, and cannot use code "01".
            if (FilenameUtils.getExtension(fileName).equalsIgnoreCase("ARJ")) {
                // The lookup is by exact file name and the IN direction, so a name that differs in
                // case or only appears as outgoing counts as not registered.
                List<ProcessingJournal> processingJournal = processingJournalRepository.findByFileNameAndDirectionId(fileName, Direction.IN.getId());
                if (processingJournal.isEmpty()) {
                    log.error("createXmlDocument: {}", String.format("Файл %s не зарегистрирован в журнале обработки", fileName));
                    errorFileInfoList.add(new ErrorFileInfo(fileName, "Файл не зарегистрирован в журнале обработки"));
                    continue;
                }

                if (confirmParams.getPtType().equalsIgnoreCase("PB2") || confirmParams.getPtType().equalsIgnoreCase("PT2")) {
                    String message = String.format("Для архивного файла не может быть сформировано ПТ типа %s", confirmParams.getPtType());
                    log.error(MSG_STRING, fileName, message);
                    errorFileInfoList.add(new ErrorFileInfo(fileName, message));
                    continue;
                }

                // equals on the code makes a null check code throw here instead of being recorded
                // as a file error.
                if (confirmParams.getCheckCode().equals("01")) {
                    String message = "ПТ на получение АФ ФОИВ могут содержать только коды, отличные от «01»";
                    log.error(MSG_STRING, fileName, message);
                    errorFileInfoList.add(new ErrorFileInfo(fileName, message));
                    continue;
                }
            }

            // Every file shares the same confirmParams values; only fileName differs between the
            // ConfirmInfo objects.
            ConfirmInfo confirmInfo = ConfirmInfo.builder()
                    .ptType(confirmParams.getPtType())
                    .ptPath(confirmParams.getPtPath())
                    .fileName(fileName)
                    .checkCode(confirmParams.getCheckCode())
                    .desc(confirmParams.getDesc())
                    .phone(confirmParams.getPhone())
                    .position(confirmParams.getPosition())
                    .fio(confirmParams.getFio())
                    .ffff(confirmParams.getFfff())
                    .build();

            // Any failure while writing one file is recorded with its message and the loop goes
            // on, so one bad file does not stop the rest.
            try {
                createXmlDocument(confirmInfo);
            } catch (Exception e) {
                errorFileInfoList.add(new ErrorFileInfo(fileName, e.getMessage()));
                log.error("createXmlDocument: {}", e.getMessage());
            }
        }
        log.trace("createXmlDocument: FileErrorInfoList '{}'", errorFileInfoList);
        // The flag is true only when every file was written; the list says which files failed and
        // why.
        return new ConfirmCreateInfo(errorFileInfoList.isEmpty(), errorFileInfoList);
    }

    /**
     * Validates one uploaded XML and always writes a protocol file, returning VALID, ABSENT (no
     * scheme or missing XSD) or ERROR along with a message and the base name of the file.
     */
    public ValidateInfo validateXml(MultipartFile file) throws IOException {
        // Делаем папку для проверки
        Path checkFilePath = Paths.get(configService.getPathDir(FoivDir.ROOT).toString() + File.separator + CHECK_CATALOG);
        File checkFolder = new File(checkFilePath.toString());
        // A folder that cannot be created is only logged; the protocol write at the end then runs
        // against the missing path anyway.
        if (!checkFolder.exists() && !checkFolder.mkdir()) {
            log.error(String.format("Не удалось создать каталог %s", checkFolder));
        }

        String fileName = file.getOriginalFilename();

        String jsonData;
        // The scheme list is re-read from the classpath on every call, so edits to the packaged
        // JSON need no restart logic here.
        try (InputStream isSchemes = app.getResource(SCHEMES).getInputStream()) {
            jsonData = new String(isSchemes.readAllBytes(), StandardCharsets.UTF_8);
        }
        Gson gson = new Gson();
        // The JSON goes through two passes: first to a generic map, then the "validation_schemes"
        // value is written back to JSON and read as a typed ValidationScheme array.
        Map<String, Object> schemeMap = gson.fromJson(jsonData, Map.class);
        var schemes = gson.fromJson(gson.toJson(schemeMap.get("validation_schemes")), ValidationScheme[].class);
        String xsdName = null;
        List<String> addXsdFiles = null;

        // SimpleDateFormat is created per call, as it is not thread safe and this is a shared
        // singleton bean.
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

        String currentDate = dateFormatter.format(new Date());

        // The first entry whose prefix matches and whose window contains today wins; later
        // matching entries are never considered.
        for (ValidationScheme entry : schemes) {
            // Only the upper-cased file name is compared, so a prefix written with lower-case
            // letters never matches.
            if (FilenameUtils.getName(fileName).toUpperCase().startsWith(entry.getPrefix())) {
                // The window is inclusive at both ends: today is accepted when it is neither
                // before bdate nor after edate, and each side goes through the same
                // DateUtil.toDate conversion.
                if (!DateUtil.toDate(currentDate).before(DateUtil.toDate(entry.bdate)) && !DateUtil.toDate(currentDate).after(DateUtil.toDate(entry.edate))) {
                    xsdName = entry.getXsdFile();
                    addXsdFiles = entry.getAddXsdFiles();
                    break;
                }
            }
        }

        // The guid reported back is just the original file name without its extension, as with
        // "ABC.xml" giving "ABC".
        String guid = FilenameUtils.removeExtension(fileName);
        String message = "Файл успешно прошел проверку по XSD-схеме";
        FileValidateStatus status = FileValidateStatus.VALID;
        String errMsg = null;

        // Status and message start as success and are overwritten only on the failing branches
        // below.
        if (xsdName == null) {
            log.error("Некорректный XML-файл '{}'", fileName);
            status = FileValidateStatus.ABSENT;
            message = "Для переданного файла отсутствует описание XSD-схема";
        } else {
            // Additional XSDs come first in the list and the main XSD last; this order is kept in
            // the StreamSource array passed to the checker.
            List<Resource> xsdResources = getXsdResources(xsdName, addXsdFiles);
            // Every missing file is logged, and their names are joined with ", " into the ABSENT
            // message.
            if (!xsdResources.stream().allMatch(Resource::exists)) {
                xsdResources.stream().filter(r -> !r.exists()).forEach(r -> log.error("Отсутствует файл XSD-схемы {}", r.getFilename()));
                String msg = xsdResources.stream().filter(r -> !r.exists()).map(Resource::getFilename).collect(Collectors.joining(", "));
                status = FileValidateStatus.ABSENT;
                message = String.format("Отсутствует XSD-схема: %s", msg);
            } else { // validate xml
                StreamSource[] sources = null;
                try (InputStream isXml = file.getInputStream()) {
                    sources = xsdResources.stream().map(this::getStreamSource).toArray(StreamSource[]::new);
                    // A non-null list means the checker found problems; each error becomes one
                    // line of the protocol text.
                    List<String> errs = XmlUtil.checkXml(sources, isXml, fileName, log, "validateXml");
                    if (errs != null) {
                        errMsg = String.join("\n", errs);
                        status = FileValidateStatus.ERROR;
                        message = "Обнаружены ошибки при проверке по XSD-схеме";
                    }
                } catch (XmlCheckException e) {
                    log.error("Ошибка при проверке XML: {}", e.getMessage());
                    errMsg = e.getMessage();
                    status = FileValidateStatus.ERROR;
                    message = "Обнаружены ошибки проверки по XSD-схеме";
                } finally {
                    // The XSD streams opened for each source are closed here whatever the outcome;
                    // a failure on close is only logged.
                    if (sources != null) {
                        Arrays.stream(sources).forEach(s -> {
                            try {
                                s.getInputStream().close();
                            } catch (IOException ignored) {
                                log.error(ignored.getMessage());
                            }
                        });
                    }
                }
            }
        }

        // The response carries the status name and type as strings, not the enum itself.
        ValidateInfo validateInfo = ValidateInfo.builder().status(status.getName()).statusType(status.getType().toString()).message(message).guid(guid).build();

        // Создание файла-лога проверки
        utilityProcessService.createProtocol(checkFilePath.toString(), fileName, errMsg != null ? errMsg : validateInfo.getMessage(), "txt");

        // The protocol text is the joined error list when there is one, otherwise the status
        // message.
        return validateInfo;
    }

    /**
     * Maps scheme file names to classpath resources under XSD_PREFIX; resources are created even
     * for absent files so that the caller can test exists().
     */
    private List<Resource> getXsdResources(String xsdName, List<String> addXsdFiles) {
        List<Resource> resources = new ArrayList<>();
        if (addXsdFiles != null) {
            for (String addXsd : addXsdFiles) {
                resources.add(app.getResource(XSD_PREFIX + addXsd));
            }
        }
        resources.add(app.getResource(XSD_PREFIX + xsdName));
        return resources;
    }

    /**
     * Opens the resource and uses its URL path as the system id, which gives relative imports in
     * an XSD something to resolve against; on IOException it logs and returns null.
     */
    private StreamSource getStreamSource(Resource res) {
        try {
            return new StreamSource(res.getInputStream(), res.getURL().getFile());
        } catch (IOException e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Writes Заголовок.xml into transferInfo's path, listing the sender bank, report date and the
     * files being transferred.
     */
    public void createHeaderXml(TransferInfo transferInfo) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();

        //  creating a new instance of a DOM to build a DOM tree with
        Document document = builder.newDocument();

        //  Creating the root element of a document
        Element root = document.createElement("Заголовок");
        document.appendChild(root);

        // создаем элемент Сведения
        Element svedeniyaElement = document.createElement("Сведения");
        root.appendChild(svedeniyaElement);
        // The format code from TransferInfo is copied unchanged into Код.
        svedeniyaElement.setAttribute("Код", transferInfo.getFormat());

        // создаем элемент Отправитель
        Element senderElement = document.createElement("Отправитель");
        svedeniyaElement.appendChild(senderElement);
        // The branch number is appended after a slash only when it is non-null, non-empty and not
        // "0": reg "1234" with branch "5" gives "1234/5", and with branch "0" gives "1234".
        senderElement.setAttribute("РегНомер", transferInfo.getBankRegNum() + (transferInfo.getBankFilNum() != null && !transferInfo.getBankFilNum().isEmpty() && !transferInfo.getBankFilNum().equals("0") ? "/" + transferInfo.getBankFilNum() : ""));
        senderElement.setAttribute("Наименование", transferInfo.getBankName());

        // создаем элемент Данные
        Element dataElement = document.createElement("Данные");
        svedeniyaElement.appendChild(dataElement);
        // The report date is converted from yyyyMMdd to yyyy-MM-dd through DateUtil.
        dataElement.setAttribute("ОтчетнаяДата", DateUtil.fromDate(DateUtil.toDate(transferInfo.getRepDate(), "yyyyMMdd"), "yyyy-MM-dd"));

        // создаем элемент Файл или Отчет
        for (String fileName : transferInfo.getFileNames()) {
            Element fileElement;
            // Files with a KFB extension, in any case, are listed as Отчет; every other file is
            // listed as Файл, each under Данные in input order.
            if (!FileUtil.getFileExtUpper(fileName).equalsIgnoreCase("KFB")) {
                fileElement = document.createElement("Файл");
            } else {
                fileElement = document.createElement("Отчет");
            }
            dataElement.appendChild(fileElement);
            // The name is written exactly as passed, extension included.
            fileElement.setAttribute("Имя", fileName);
        }

        //  Mark the xml document as standalone
        document.setXmlStandalone(true);
        // create a new DOMSource with the document object
        DOMSource dom = new DOMSource(document);

        //  Use a Transformer for output
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // The same serialisation settings as for the confirmations are used here: secure
        // processing, no external access, indent of 3 and windows-1251.
        transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        transformerFactory.setAttribute("indent-number", 3);
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
        transformer.setOutputProperty(OutputKeys.ENCODING, "windows-1251");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        // The name is fixed, so a second call for the same path overwrites the previous header.
        String xmlFileName = "Заголовок.xml";
        // create a StreamResult object to hold the output stream
        StreamResult result = new StreamResult(new File(transferInfo.getPath(), xmlFileName));
        //  transform the DOM source into the stream result
        transformer.transform(dom, result);
    }

}
