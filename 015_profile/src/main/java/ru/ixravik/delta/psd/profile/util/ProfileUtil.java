/*
 * Converts a plugin profile between its object form, its XML file form and the flat plugin
 * parameters, copies integration parameters in both directions, and validates each profile
 * section. XML output starts from two classpath templates: a whole-profile template whose section
 * values are overwritten through XPath, and a single-bank element that is cloned once per bank.
 * Validation runs four section checks in a fixed order (folders, file-name templates, database
 * connection, bank list), each returning CheckPar records that callers keep as objects, reduce to
 * plain messages or render as JSON hints. The bank check also queries the database when a
 * JdbcTemplate is given. getProfileXml encrypts the database password inside the profile it
 * receives before writing, so the caller's object is changed.
 */
package ru.ixravik.delta.psd.profile.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import ru.ixravik.delta.common.service.JasyptService;
import ru.ixravik.delta.common.utulity.DbUtil;
import ru.ixravik.delta.common.utulity.JasyptUtil;
import ru.ixravik.delta.common.utulity.MapperUtil;
import ru.ixravik.delta.common.utulity.ResourceUtil;
import ru.ixravik.delta.common.utulity.StringUtil;
import ru.ixravik.delta.common.utulity.XmlUtil;
import ru.ixravik.delta.common.utulity.XpathUtil;
import ru.ixravik.delta.common.utulity.exception.DBCheckException;
import ru.ixravik.delta.common.utulity.exception.XmlException;
import ru.ixravik.delta.psd.profile.exception.ProfileException;
import ru.ixravik.delta.psd.profile.model.AppParList;
import ru.ixravik.delta.psd.profile.model.AppParValue;
import ru.ixravik.delta.psd.profile.model.Bank;
import ru.ixravik.delta.psd.profile.model.BankList;
import ru.ixravik.delta.psd.profile.model.DbConn;
import ru.ixravik.delta.psd.profile.model.Path;
import ru.ixravik.delta.psd.profile.model.Profile;
import ru.ixravik.delta.psd.profile.model.Tmpl;
import ru.ixravik.delta.psd.profile.model.enums.AppPar;
import ru.ixravik.delta.psd.profile.model.enums.BankPar;
import ru.ixravik.delta.psd.profile.model.enums.BankType;
import ru.ixravik.delta.psd.profile.model.enums.DbConnPar;
import ru.ixravik.delta.psd.profile.model.enums.PathPar;
import ru.ixravik.delta.psd.profile.model.enums.TmplPar;
import ru.ixravik.delta.psd.profile.model.profile.DatabaseParams;
import ru.ixravik.delta.psd.profile.model.profile.Employee;
import ru.ixravik.delta.psd.profile.model.profile.PluginParams;

/**
 * Методы работы с профилем.
 */
// TODO Разобраться, куда эти методы можно впихнуть в Profile (или убрать вообще?)
public class ProfileUtil {

    private static final Logger log = LoggerFactory.getLogger(ProfileUtil.class);

    /**
     * PROFILE_DEF names the whole-profile template; PROFILE_BANK_DEF names the element cloned for
     * every bank. getProfileXml reads both from the /xml classpath folder.
     */
    static final String PROFILE_DEF = "profile-ko-def.xml";
    static final String PROFILE_BANK_DEF = "profile-ko-bank-def.xml";

    /**
     * Resource paths used by getProfileXml, resolved through ResourceUtil against
     * ProfileUtil.class.
     */
    static final String PROFILE_DEF_PATH = "/xml/"+ProfileUtil.PROFILE_DEF;
    static final String PROFILE_DEF_BANK_PATH = "/xml/"+ProfileUtil.PROFILE_BANK_DEF;

    /**
     * Matches a substitution macro: one or more Unicode letters in braces, with group 1 holding
     * the bare name, so "{ОГРН}" yields "ОГРН". A name with digits, spaces or underscores is not
     * matched at all, so checkTmplPar never compares it with validTmpl. checkBankPar declares a
     * local variable with the same name, which hides this one there.
     */
    static final String regex = "\\{(\\p{L}+)\\}";
    // Допустимые значения в макросах подстановки имени файла
    static final Set<String> validTmpl = Set.of(
        "БИК",
        "ДатаВремяФормирования",
        "ИмяПользователя",
        "Код",
        "КодПотока",
        "КодТУ",
        "КодФормы",
        "ОГРН",
        "ОКАТО",
        "ОКПО",
        "ОКУД",
        "ОтчДата",
        "РегистрационныйНомер",
        "УникИдОЭС"
    );

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private ProfileUtil() {
    }

    /**
     * Разбор XML профиля.
     *
     * @param xml XML профиля пакета.
     * @return Структура профиля.
     */
    public static Profile xmlToProfile(InputStream xml) throws ProfileException {
        // Parsing is done by the Profile constructor. The failure is logged here and rethrown
        // unchanged, so callers still get the ProfileException that was raised.
        try {
            Profile profile = new Profile(xml);
            log.info("XmlToProfile profile loaded, version {}", profile.getVersion());
            return profile;
        } catch (ProfileException e) {
            log.error("XmlToProfile error", e);
            throw e;
        }
    }

    /**
     * Обновление xml шаблона профиля на основании извлеченной информации.
     *
     * @param profile Параметры профиля плагина.
     * @param xmlTmpl Содержимое xml шаблона профиля плагина.
     * @param nodeBank Содержимое шаблона кода организации.
     * @return Массив строк с версией и xml обновленного профиля.
     */
    public static String[] profileToXml(Profile profile, InputStream xmlTmpl, Element nodeBank)
            throws ProfileException {

        // One XPath object serves every lookup and write below; it is local to this call.
        XPath xPath = XPathFactory.newInstance().newXPath();
        Document document;
        Element profileRoot;
        XPathNodes xnodes;
        // Stays null when the template root has no banks child; that case is rejected once parsing
        // is done.
        Element bankList = null;
        String version;
        try {
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            // Empty strings allow no protocol for external DTDs and schemas, so the parser never
            // loads outside resources while reading the template.
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            df.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            document = df.newDocumentBuilder().parse(xmlTmpl);

            profileRoot = document.getDocumentElement();
            // Direct child elements of the root. The loop below picks a section by their names, so
            // a section is written only when the template contains its element.
            xnodes = xPath.evaluateExpression("*", profileRoot, XPathNodes.class);

            // Only the first banks child becomes the container for the generated bank entries.
            XPathNodes bankNode = xPath.evaluateExpression("banks", profileRoot, XPathNodes.class);
            if (bankNode.size() > 0) {
                bankList = (Element)bankNode.get(0);
            }

            // Version attribute of the root delta-ko-profile element, with null passed as the
            // fallback. It becomes the first item of the returned array.
            version = XpathUtil.getTagStringValue(xPath, profileRoot, "/delta-ko-profile/@version", null);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            log.error("MultiProfile update template error", e);
            // I/O and parser failures become a ProfileException that carries only the cause's
            // message.
            throw new ProfileException("Ошибка при получении шаблона профиля: " + e.getMessage());
        } catch (XPathException e) {
            // XPath failures are wrapped without being logged.
            throw new ProfileException("Ошибка при разборе шаблона профиля: " +e.getMessage());
        }

        // Формирование описаний Банков
        if (bankList == null) {
            // This check runs before any section is written, so a template without banks fails
            // without changing the document.
            throw new ProfileException("Ошибка шаблона профиля: отсутствует список КО");
        }

        // Each child element is compared case-insensitively with every section tag. A match
        // triggers the writes for that section; other elements are left as they are.
        for (int i=0; i<xnodes.size(); i++) {
            try {
                Node node = xnodes.get(i);
                // Настройка Папок
                if (PathPar.getPathTag().equalsIgnoreCase(node.getNodeName())) {
                    // Every PathPar is written through its own XPath evaluated from profileRoot,
                    // not from node. The element found here only decides whether the section is
                    // written at all.
                    for (PathPar pathPar : PathPar.values())
                        XpathUtil.setTagStringValue(xPath, profileRoot, pathPar.getXpath(), getPathPar(profile, pathPar));
                }
                // Настройка Шаблонов
                if (TmplPar.getTmplTag().equalsIgnoreCase(node.getNodeName())) {
                    // Same scheme for file-name templates: each TmplPar is written through its
                    // XPath from the root.
                    for (TmplPar tmplPar : TmplPar.values())
                        XpathUtil.setTagStringValue(xPath, profileRoot, tmplPar.getXpath(), getTmplPar(profile, tmplPar));
                }
                // Настройка Соединения с БД
                if (DbConnPar.getDbConnTag().equalsIgnoreCase(node.getNodeName())) {
                    // Same scheme for the database parameters. The password goes in as it is
                    // stored in the profile; getProfileXml has already encrypted or masked it.
                    for (DbConnPar dbConnPar : DbConnPar.values())
                        XpathUtil.setTagStringValue(xPath, profileRoot, dbConnPar.getXpath(), getDbConnPar(profile, dbConnPar));
                }
                // Настройка Списка КО
                if ("banks".equalsIgnoreCase(node.getNodeName())) {
                    // 1-based running bank number, used in each bank's comment and in the final
                    // count. Example: if the template banks holds indent text, a placeholder node
                    // and closing text, two banks produce indent, placeholder, then indent, " # 1
                    // …", indent and bank 1, the same for bank 2, then the closing text.
                    // Afterwards the placeholder is replaced by " описаний КО: 2 ".
                    int cnt = 0;
                    // Banks are added in list order. importNode makes a deep copy because nodeBank
                    // belongs to another Document, and each bank gets its own copy. An empty list
                    // adds nothing but still replaces the second child with a count of 0.
                    for (Bank bank : profile.getBanks().getValue()) {
                        // создаем копию узла на основании эталона в документе профиля
                        Element e = (Element) document.importNode(nodeBank, true);

                        // Values go through each BankPar's local XPath relative to the clone, so
                        // only that bank's fields are filled.
                        for (BankPar bankPar : BankPar.values())
                            XpathUtil.setTagStringValue(xPath, e, bankPar.getLocalXpath(), bank.getPar(bankPar));

                        // Incremented before the comment is built, so the first bank is labelled #
                        // 1. Every insertion below goes before the current last child, which
                        // therefore stays last. The new nodes appear in the order indent, comment,
                        // indent, bank, and each indent copies the text of the first child.
                        cnt++;
                        // добавляем отступ перед новым КО: перед последним потомком добавляем отступ как у первого потомка
                        bankList.insertBefore(
                                document.createTextNode(bankList.getFirstChild().getTextContent()), bankList.getLastChild());
                        // добавляем описание перед новым КО
                        bankList.insertBefore(
                                document.createComment(
                                        String.format(" # %d  %d %s ",
                                                cnt, bank.getBik().getValue(), bank.getRealBik().getValue())),
                                bankList.getLastChild());
                        // добавляем отступ между описанием и новым КО
                        bankList.insertBefore(
                                document.createTextNode(bankList.getFirstChild().getTextContent()), bankList.getLastChild());

                        // добавляем новое КО перед последним потомком
                        bankList.insertBefore(e, bankList.getLastChild());
                    }

                    // Заменяем второй узел списка комментарием с количеством КО
                    bankList.replaceChild(
                            document.createComment(String.format(" описаний КО: %d ", cnt)), bankList.getFirstChild().getNextSibling());
                }
            } catch (Exception e) {
                // Any failure while filling a section aborts the whole build as a ProfileException
                // with only the message. This includes DOM or XPath errors and a banks element
                // without the first and second children used above.
                log.error("Profile setup template error", e);
                throw new ProfileException(e.getMessage());
            }
        }

        String xml;
        // Формируем ответ.
        try {
            // External DTD and stylesheet access is also disabled for the transformer.
            TransformerFactory tf = TransformerFactory.newInstance();
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            // No stylesheet is given: an identity transform serializes the DOM as it is.
            Transformer trans = tf.newTransformer();
            // Чтобы в заголовке xml не выводился standalone="no"
            document.setXmlStandalone(true);
            Source src = new DOMSource(document);
            StreamResult dest = new StreamResult(new StringWriter());
            trans.transform(src, dest);
            // The first '>' in the output closes the XML declaration, so this puts a line break
            // between the declaration and the root element.
            xml = dest.getWriter().toString().replaceFirst(">", ">\n");
        } catch (TransformerException e) {
            log.error("Profile update transform error", e);
            throw new ProfileException("Ошибка при формировании профиля: " + e.getMessage());
        }

        // Index 0 is the template version, which may be null; index 1 is the serialized XML.
        return new String[]{version, xml};
    }

    /***
     * Получить xml-профиля на основании его структуры
     *
     * @param profile Профиль плагина
     * @return Массив {версия xml, xml}
     * @throws ProfileException При ошибке разбора или формировании итогового xml
     */
    public static String[] getProfileXml(Profile profile) throws ProfileException {
        // The stored password must not be null here, because isEmpty is called on it. An empty
        // password is written unchanged.
        String pwd = profile.getDbConn().getStringPar(DbConnPar.PASSWORD);
        if (!pwd.isEmpty()) {
            try {
                // A value that is already encrypted is kept, so repeated saves do not encrypt it
                // twice. Plain values are encrypted with JasyptUtil.
                pwd = JasyptUtil.isEncrypted(pwd)? pwd : JasyptUtil.encrypt(pwd);
            } catch (Exception e) {
                // If encryption fails, the plain password is not written; the <masked> placeholder
                // is written instead.
                pwd = "<masked>";
            }
            // The value is written back into the caller's profile, so after this call the profile
            // holds the encrypted or masked password.
            profile.getDbConn().setStringPar(DbConnPar.PASSWORD, pwd);
        }
        // Both template streams are closed by try-with-resources, including when profileToXml
        // throws.
        try (
            InputStream isXml = ResourceUtil.getResourceAsStream(
                    ProfileUtil.class, PROFILE_DEF_BANK_PATH);
            InputStream isTmpl = ResourceUtil.getResourceAsStream(
                    ProfileUtil.class, PROFILE_DEF_PATH)
        ) {
            // Root element of the bank template, which profileToXml clones for each bank.
            Element nodeBank = XmlUtil.getRootXmlElement(isXml);
            return profileToXml(profile, isTmpl, nodeBank);
        } catch (IOException | XmlException e) {
            // Resource and parse failures are passed on with their message only.
            throw new ProfileException(e.getMessage());
        }
    }

    /**
     * Проверка введенных значений при сохранении профиля плагина
     *
     * @param profile Параметры профиля плагина.
     * @return Список сообщений об ошибках
     */
    public static List<String> checkParAtInit(Profile profile, boolean ciFs, JdbcTemplate jdbcTemplate) {
        // Messages follow the check order: folders, templates, database, banks. Warnings, such as
        // a partly filled connection, appear as ordinary messages. A null jdbcTemplate skips the
        // comparison with stored data in the bank check.
        List<String> errText = new ArrayList<>();

        // Проверка настроенных папок
        errText.addAll(getPathParError(profile, ciFs));
        // Проверка настроенных шаблонов
        errText.addAll(getTmplParError(profile));
        // Проверка настроенных параметров соединения с БД
        errText.addAll(getDbConnParError(profile));
        // Проверка описаний параметров кодов организаций
        errText.addAll(getBankParError(profile, jdbcTemplate));

        return errText;
    }

    // region Параметры профиля
    /**
     * Прочитать путь к каталогу
     *
     * @param profile Профиль
     * @param pathPar Параметр пути
     * @return Строка
     */
    public static String getPathPar(Profile profile, PathPar pathPar) {
        // Thin accessors used by both the XML writer and the checks; each reads one section value
        // by enum key.
        return profile.getPath().getPar(pathPar);
    }

    /**
     * Прочитать шаблон файла
     *
     * @param profile Профиль
     * @param tmplPar Параметр шаблона
     * @return Строка
     */
    public static String getTmplPar(Profile profile, TmplPar tmplPar) {
        return profile.getTmpl().getPar(tmplPar);
    }


    /**
     * Прочитать параметр БД
     *
     * @param profile Профиль
     * @param dbConnPar Параметр БД
     * @return Строка
     */
    public static String getDbConnPar(Profile profile, DbConnPar dbConnPar) {
        return profile.getDbConn().getPar(dbConnPar);
    }


    /**
     * Получить текущее значение параметра профиля для AppPar (для взаимодействия с интеграциями)
     *
     * @param profile Профиль плагина
     * @param appPar Параметр {@link AppPar} профиля плагина
     * @return Значение параметра
     */
    public static String getProfilePar(Profile profile, AppPar appPar) {
        // Stays empty for any AppPar constant not listed below, because the switch has no default
        // branch.
        String value = "";

        // Maps integration parameters to profile fields. updateProfilePar reads through this
        // mapping and writes through its own switch, so the two lists must name the same fields.
        switch (appPar) {
            case DB_DRV -> value = getDbConnPar(profile, DbConnPar.DRIVER);
            case DB_URL -> value = getDbConnPar(profile, DbConnPar.URL);
            case DB_USER -> value = getDbConnPar(profile, DbConnPar.USERNAME);
            case DB_PWD -> value = getDbConnPar(profile, DbConnPar.PASSWORD);
            case PATH_FORM -> value = getPathPar(profile, PathPar.FORMS);
            case PATH_NSI -> value = getPathPar(profile, PathPar.NSI);
            case PATH_LOAD -> value = getPathPar(profile, PathPar.DATALOAD);
            case PATH_UPLOAD -> value = getPathPar(profile, PathPar.DATAUPLOAD);
            case PATH_FILE -> value = getPathPar(profile, PathPar.FILE);
        }
        return value;
    }


    /**
     * Проверить и обновить профиль при необходимости для AppParList (для взаимодействия с интеграциями)
     *
     * @param profile Профиль плагина
     * @param appParList Список параметров {@link AppParList} для обновления
     * @return Признак обновления
     */
    public static boolean updateProfilePar(Profile profile, AppParList appParList) {
        // Returns false at once when the list as a whole asks for no profile update.
        if (!appParList.isNeedProfileUpd())
            return false;

        boolean updated = false;

        for (AppParValue appParValue : appParList.getAppPars()) {
            // Per-value flag: only values marked for the profile are compared and written.
            if (!appParValue.isProfileUpdate())
                continue;

            // Current value through the same mapping as getProfilePar. It must be non-null, since
            // equals is called on it.
            String oldValue = getProfilePar(profile, appParValue.getAppPar());
            String newValue = appParValue.getAppValue();

            // Unchanged values are skipped, so the method returns true only if at least one value
            // differs as a plain string.
            if (oldValue.equals(newValue))
                continue;

            // Если дошли сюда - значение изменилось
            updated = true;

            // Writes the new value into the same field that getProfilePar reads for this key.
            switch (appParValue.getAppPar()) {
                case DB_DRV -> profile.getDbConn().setStringPar(DbConnPar.DRIVER, newValue);
                case DB_URL -> profile.getDbConn().setStringPar(DbConnPar.URL, newValue);
                case DB_USER -> profile.getDbConn().setStringPar(DbConnPar.USERNAME, newValue);
                case DB_PWD -> profile.getDbConn().setStringPar(DbConnPar.PASSWORD, newValue);
                case PATH_FORM -> profile.getPath().setStringPar(PathPar.FORMS, newValue);
                case PATH_NSI -> profile.getPath().setStringPar(PathPar.NSI, newValue);
                case PATH_LOAD -> profile.getPath().setStringPar(PathPar.DATALOAD, newValue);
                case PATH_UPLOAD -> profile.getPath().setStringPar(PathPar.DATAUPLOAD, newValue);
                case PATH_FILE -> profile.getPath().setStringPar(PathPar.FILE, newValue);
            }
        }

        return updated;
    }

    /**
     * Обновить свойство при необходимости для AppParList (для взаимодействия с интеграциями)
     *
     * @param props Настройки приложения
     * @param appParList Список параметров {@link AppParList} для обновления
     * @return Признак обновления
     */
    public static boolean updatePropsPar(Properties props, AppParList appParList) {
        // Returns false at once when the list asks for no change to the application settings.
        if (!appParList.isNeedAppUpd())
            return false;

        boolean updated = false;

        for (AppParValue appParValue : appParList.getAppPars()) {
            if (!appParValue.isAppUpdate())
                continue;

            // The property key is the parameter name that AppPar defines.
            String key = appParValue.getAppPar().getParName();
            String newValue = appParValue.getAppValue();

            // A key that exists with an equal value is left alone. A changed value is replaced and
            // a missing key is added, and both count as an update. Example: props holding a=1 with
            // values a=1 and b=2 gains b=2 and the method returns true.
            if (props.containsKey(key)) {
                String oldValue = props.getProperty(key);

                if (oldValue.equals(newValue))
                    continue;

                updated = true;
                props.replace(key, newValue);
            } else {
                updated = true;
                props.put(key, newValue);
            }
        }

        return updated;
    }

    /**
     * Инициализировать Профиль на основании параметров плагина
     *
     * @param params - Параметры плагина
     */
    public static Profile makeProfileFromParams(PluginParams params, JasyptService jasyptService) {
        // All four sections are created first, so the getters below return objects to fill.
        Profile profile = new Profile();

        // Инициализируются все подэлементы
        profile.setPath(new Path());
        profile.setTmpl(new Tmpl());
        profile.setDbConn(new DbConn());
        profile.setBanks(new BankList());

        // инициализируем подэлементы Path
        Path path = profile.getPath();
        // Folder values are copied one to one from the plugin parameters.
        path.setStringPar(PathPar.NSI, params.getPathNsi());
        path.setStringPar(PathPar.FORMS, params.getPathForms());
        path.setStringPar(PathPar.DATALOAD, params.getPathDataLoad());
        path.setStringPar(PathPar.DATAUPLOAD, params.getPathDataUpload());
        path.setStringPar(PathPar.FILE, params.getPathFile());

        // инициализируем подэлементы Tmpl
        Tmpl tmpl = profile.getTmpl();
        // Template values are copied one to one; params.getTmpl() must be non-null.
        tmpl.setStringPar(TmplPar.CONTROL, params.getTmpl().getControl());
        tmpl.setStringPar(TmplPar.DELTA, params.getTmpl().getDelta());
        tmpl.setStringPar(TmplPar.PRINT, params.getTmpl().getPrint());
        tmpl.setStringPar(TmplPar.XML, params.getTmpl().getXml());

        // инициализируем подэлементы DbConn
        DbConn dbConn = profile.getDbConn();
        dbConn.setStringPar(DbConnPar.DRIVER, params.getDbPsdParams().getDriver());
        dbConn.setStringPar(DbConnPar.URL, params.getDbPsdParams().getUrl());
        dbConn.setStringPar(DbConnPar.USERNAME, params.getDbPsdParams().getUsername());
        // The password is encrypted only when a JasyptService is supplied and the value is
        // non-empty. Without a service it is stored as given. An already encrypted value is
        // recognized and kept.
        String pwd = params.getDbPsdParams().getPassword();
        if (jasyptService!=null && !pwd.isEmpty()) {
            try {
                pwd = JasyptUtil.isEncrypted(pwd)? pwd : jasyptService.encrypt(pwd);
            } catch (Exception e) {
                // If encryption fails, the stored value becomes the <masked> placeholder rather
                // than the plain password.
                pwd = "<masked>";
            }
        }
        dbConn.setStringPar(DbConnPar.PASSWORD, pwd);

        // инициализируем профиль КО
        BankList bankList = profile.getBanks();
        // One profile Bank per parameter bank, in the same order. Chief, accountant and control
        // must be non-null, since their name and position are read.
        for (ru.ixravik.delta.psd.profile.model.profile.Bank bank : params.getBanks()) {
            Bank nBank = new Bank();
            nBank.setStringPar(BankPar.FNAME, bank.getFname());
            nBank.setStringPar(BankPar.ENAME, bank.getEname());
            // BNKPZN, BIK and LINKBIK are set as integer parameters; the other fields, REALBIK
            // included, are set as strings.
            nBank.setIntegerPar(BankPar.BNKPZN, bank.getBnkPzn());
            nBank.setIntegerPar(BankPar.BIK, bank.getBik());
            nBank.setIntegerPar(BankPar.LINKBIK, bank.getLinkBik());
            nBank.setStringPar(BankPar.REALBIK, bank.getRealBik());
            nBank.setStringPar(BankPar.REGNOM, bank.getRegnom());
            nBank.setStringPar(BankPar.INN, bank.getInn());
            nBank.setStringPar(BankPar.ADDR, bank.getAddr());
            nBank.setStringPar(BankPar.OKATO, bank.getOkato());
            nBank.setStringPar(BankPar.OKPO, bank.getOkpo());
            nBank.setStringPar(BankPar.TU, bank.getTu());
            nBank.setStringPar(BankPar.OGRN, bank.getOgrn());
            nBank.setStringPar(BankPar.CHIEFNAME, bank.getChief().getName());
            nBank.setStringPar(BankPar.CHIEFPOS, bank.getChief().getPosition());
            nBank.setStringPar(BankPar.ACCNAME, bank.getAccountant().getName());
            nBank.setStringPar(BankPar.ACCPOS, bank.getAccountant().getPosition());
            nBank.setStringPar(BankPar.CONTNAME, bank.getControl().getName());
            nBank.setStringPar(BankPar.CONTPOS, bank.getControl().getPosition());
            // Заполним title и tooltip
            nBank.setTitle(bank.getRealBik() + " " + bank.getFname());
            // The title joins realBik and the full name with a space; for example "123" and
            // "Alpha" give "123 Alpha". The tooltip puts "Реквизиты " in front of that title.
            nBank.setTooltip("Реквизиты " + nBank.getTitle());

            // Banks are appended in parameter order, and that order later gives the 1-based
            // indexes in checkBankPar.
            bankList.addValue(nBank);
        }

        return profile;
    }

    /**
     * Инициализировать Параметры плагина на основании параметров его профиля
     *
     * @param profile - Профиль плагина
     */
    public static PluginParams makeParamsFromProfile(Profile profile) {
        // Reverse of makeProfileFromParams. The password is copied as stored, so an encrypted
        // value stays encrypted in the parameters.
        PluginParams params = new PluginParams();

        // инициализируем Path
        Path path = profile.getPath();
        params.setPathNsi(path.getPar(PathPar.NSI));
        params.setPathForms(path.getPar(PathPar.FORMS));
        params.setPathDataLoad(path.getPar(PathPar.DATALOAD));
        params.setPathDataUpload(path.getPar(PathPar.DATAUPLOAD));
        params.setPathFile(path.getPar(PathPar.FILE));

        // инициализируем Tmpl
        Tmpl tmpl = profile.getTmpl();
        // The constructor takes XML, PRINT, DELTA, CONTROL in that order. All four are strings, so
        // swapped arguments would compile and silently mix up the templates.
        params.setTmpl(new ru.ixravik.delta.psd.profile.model.profile.Tmpl(
                tmpl.getPar(TmplPar.XML), tmpl.getPar(TmplPar.PRINT),
                tmpl.getPar(TmplPar.DELTA), tmpl.getPar(TmplPar.CONTROL)));

        // инициализируем DbConn
        DbConn dbConn = profile.getDbConn();
        // DatabaseParams takes username, password, url and driver in that order.
        params.setDbPsdParams(new DatabaseParams(dbConn.getPar(DbConnPar.USERNAME), dbConn.getPar(DbConnPar.PASSWORD),
                dbConn.getPar(DbConnPar.URL), dbConn.getPar(DbConnPar.DRIVER)));

        // инициализируем профиль КО
        List<ru.ixravik.delta.psd.profile.model.profile.Bank> bankList = new ArrayList<>();
        // Each profile parameter is unwrapped with getValue. The three Employee objects pair name
        // and position for chief, accountant and control, as in makeProfileFromParams.
        for (Bank bank : profile.getBanks().getValue()) {
            bankList.add(new ru.ixravik.delta.psd.profile.model.profile.Bank(bank.getFname().getValue(), bank.getEname().getValue(),
                    bank.getBnkPzn().getValue(), bank.getBik().getValue(), bank.getLinkBik().getValue(), bank.getRealBik().getValue(),
                    bank.getRegnom().getValue(), bank.getInn().getValue(), bank.getAddr().getValue(), bank.getOkato().getValue(),
                    bank.getOkpo().getValue(), bank.getTu().getValue(), bank.getOgrn().getValue(),
                    new Employee(bank.getChiefName().getValue(), bank.getChiefPos().getValue()),
                    new Employee(bank.getAccName().getValue(), bank.getAccPos().getValue()),
                    new Employee(bank.getContName().getValue(), bank.getContPos().getValue())));
        }
        params.setBanks(bankList);

        return params;
    }
    //endregion Параметры профиля

    //region _CheckPar_ Проверка параметров профиля

    /*** Преобразовать список {@link CheckPar} во String
     *
     * @param checks {@link CheckPar}
     * @return Список сообщений
     */
    public static List<String> getParErrorList(List<CheckPar> checks) {
        // Null or empty input yields a new mutable empty list rather than null.
        if (checks == null || checks.isEmpty())
            return new ArrayList<>();

        // Only the message text is kept; the warning flag, section and index are dropped.
        return checks.stream().map(CheckPar::getError).collect(Collectors.toList());
    }

    /**
     * Получить ошибки для списка путей
     *
     * @param profile Профиль пакета
     * @return Список ошибок в строковом виде
     */
    public static List<String> getPathParError(Profile profile, boolean ciFs) {
        // Messages of the folder check. ciFs decides whether duplicate folders and fixed folder
        // names are compared without regard to case.
        return checkPathPar(profile, ciFs).stream()
            .map(CheckPar::getError).collect(Collectors.toList());
    }

    /**
     * Получить ошибки шаблонов файлов
     *
     * @param profile Профиль пакета
     * @return Список ошибок в строковом виде
     */
    public static List<String> getTmplParError(Profile profile) {
        // Messages of the template check.
        return checkTmplPar(profile).stream()
            .map(CheckPar::getError).collect(Collectors.toList());
    }

    /**
     * Получить ошибки параметров соединения с БД
     *
     * @param profile Профиль пакета
     * @return Список ошибок в строковом виде
     */
    public static List<String> getDbConnParError(Profile profile) {
        // Messages of the connection check, including the warning issued for a partly filled
        // connection.
        return checkDbConnPar(profile).stream()
            .map(CheckPar::getError).collect(Collectors.toList());
    }

    /**
     * Ошибки для профиля КО
     *
     * @param profile Профиль пакета
     * @return Список ошибок в строковом виде
     */
    public static List<String> getBankParError(Profile profile, JdbcTemplate jdbcTemplate) {
        // Messages of the bank check; a null jdbcTemplate skips the comparison with stored data.
        return checkBankPar(profile, jdbcTemplate).stream()
            .map(CheckPar::getError).collect(Collectors.toList());
    }

    /**
     * Проверить параметры профиля пакета.
     *
     * @param profile Профиль пакета
     * @param ciFs Признак нечувствительности файловой системы к регистру
     * @return Список {@link CheckPar}
     */
    public static List<CheckPar> checkProfile(
            Profile profile, boolean ciFs, JdbcTemplate jdbcTemplate) {
        // Same checks in the same order as checkParAtInit, but the CheckPar objects are kept, so
        // callers can tell warnings apart with isCheckOnlyWarn and build JSON hints.
        List<CheckPar> checkPars = new ArrayList<>();

        // Trace entries mark each stage, which shows where a slow database query or a failure
        // happens.
        log.trace("checkProfile begin");
        checkPars.addAll(checkPathPar(profile, ciFs));
        log.trace("checkProfile checkPathPar done");
        checkPars.addAll(checkTmplPar(profile));
        log.trace("checkProfile checkTmplPar done");
        checkPars.addAll(checkDbConnPar(profile));
        log.trace("checkProfile checkDbConnPar done");
        checkPars.addAll(checkBankPar(profile, jdbcTemplate));
        log.trace("checkProfile checkBankPar done");
        log.trace("checkProfile end");

        return checkPars;
    }

    /**
     * Проверка, представляют ли ошибки в списке CheckPar собой только ошибки
     * с уровнем warning
     *
     * @param checks Список {@link CheckPar}
     * @return Признак, что в списке только warning
     */
    public static boolean isCheckOnlyWarn(List<CheckPar> checks) {
        // Null and empty lists both count as warnings only, so having no checks at all means
        // having no blocking error.
        if (checks == null) return true;
        for (CheckPar check : checks) {
            // The first entry that is not a warning decides the result.
            if (!check.isWarn())
                return false;
        }
        return true;
    }

    /***
     * Контейнер проверок параметров
     */
    public static class CheckPar {
        /**
         * Index written to JSON for sections other than banks. Bank entries use their 1-based
         * position, and checks on the bank list as a whole pass -1 themselves.
         */
        static final int DEF_IDX = -1;
        /**
         * Hand-built fallback JSON used when serialization fails; %s receives the exception
         * message.
         */
        static final String DEF_ERR =
                "{\"section\": \"none\", \"index\": \"-1\", \"par\": \"error\", \"error\": \"%s\"}";

        /**
         * Each constructor sets exactly one of these four keys and leaves the others null.
         * getJsonErrMsg picks the section from the first key that is not null.
         */
        PathPar pathPar;
        TmplPar tmplPar;
        DbConnPar dbConnPar;
        BankPar bankPar;
        /**
         * Only the bank constructors set it. For other sections it stays 0, and the JSON output
         * uses DEF_IDX instead.
         */
        int index;
        /**
         * Every caller in this class passes the same string as value and valueForCheck;
         * empty-value checks pass "" for both.
         */
        String value;
        String valueForCheck;
        /**
         * Null means no error, and isErr then returns false.
         */
        String error;
        /**
         * Set to true on construction and cleared by the first isNewThenReset call, so a consumer
         * sees each entry as new exactly once.
         */
        boolean added;
        boolean warn; // Признак предупреждения

        /**
         * The forms without warn create errors: warn is false. The same pairing exists for each of
         * the four key types.
         */
        public CheckPar(PathPar pathPar, String value, String valueForCheck, String error) {
            this(pathPar, value, valueForCheck, error, false);
        }

        public CheckPar(PathPar pathPar, String value, String valueForCheck, String error, boolean warn) {
            // The assertion only runs when assertions are enabled. Otherwise a null key is
            // accepted, and getJsonErrMsg then finds no section and returns null.
            assert pathPar != null;
            this.pathPar = pathPar;
            this.value = value;
            this.valueForCheck = valueForCheck;
            this.error = error;
            this.added = true;
            this.warn = warn;
        }

        public CheckPar(TmplPar tmplPar, String value, String valueForCheck, String error) {
            this(tmplPar, value, valueForCheck, error, false);
        }

        public CheckPar(TmplPar tmplPar, String value, String valueForCheck, String error, boolean warn) {
            assert tmplPar != null;
            this.tmplPar = tmplPar;
            this.value = value;
            this.valueForCheck = valueForCheck;
            this.error = error;
            this.added = true;
            this.warn = warn;
        }

        public CheckPar(DbConnPar dbConnPar, String value, String valueForCheck, String error) {
            this(dbConnPar, value, valueForCheck, error, false);
        }

        public CheckPar(DbConnPar dbConnPar, String value, String valueForCheck, String error, boolean warn) {
            assert dbConnPar != null;
            this.dbConnPar = dbConnPar;
            this.value = value;
            this.valueForCheck = valueForCheck;
            this.error = error;
            this.added = true;
            this.warn = warn;
        }

        public CheckPar(BankPar bankPar, int index, String value, String valueForCheck, String error) {
            this(bankPar, index, value, valueForCheck, error, false);
        }

        public CheckPar(BankPar bankPar, int index, String value, String valueForCheck, String error, boolean warn) {
            assert bankPar != null;
            this.bankPar = bankPar;
            this.index = index;
            this.value = value;
            this.valueForCheck = valueForCheck;
            this.error = error;
            this.added = true;
            this.warn = warn;
        }

        /**
         * Признак ошибки
         *
         * @return Признак ошибки
         */
        public boolean isErr() {
            return this.error != null;
        }

        /**
         * Текст ошибки либо нулевой ответ
         *
         * @return Текст ошибки или нуль
         */
        public String getErrMsg() {
            // Same as getError, but returns null explicitly whenever isErr is false.
            if (!isErr())
                return null;

            return this.error;
        }

        /**
         * Текст ошибки в json-виде
         *
         * @return Json сообщения об ошибке
         */
        public String getJsonErrMsg() {
            // Entries without an error produce no JSON.
            if (!isErr())
                return null;

            // Section names in the JSON are pathPars, filesTemplates, dbPars and banks; only banks
            // carries the entry's own index.
            if (this.pathPar != null)
                return makeJsonMsg("pathPars", DEF_IDX, this.pathPar.getJsonId(), this.error);
            if (this.tmplPar != null)
                return makeJsonMsg("filesTemplates", DEF_IDX, this.tmplPar.getJsonId(), this.error);
            if (this.dbConnPar != null)
                return makeJsonMsg("dbPars", DEF_IDX, this.dbConnPar.getJsonId(), this.error);
            if (this.bankPar != null)
                return makeJsonMsg("banks", this.index, this.bankPar.getJsonId(), this.error);

            // Reached only when no key is set.
            return null;
        }

        /***
         * Формирование json-сообщения об ошибке
         *
         * @param section Секция
         * @param index Индекс
         * @param par Параметр
         * @param msg Сообщение
         * @return json-подсказка об ошибке
         */
        public static String makeJsonMsg(String section, int index, String par, String msg) {
            // Map.of has no fixed iteration order, so the key order in the JSON text may differ
            // between runs, and readers must go by key name. Map.of also rejects null values, so
            // section, par and msg must not be null.
            try {
                return MapperUtil.getJsonMapper().writeValueAsString(Map.of(
                    "section", section,
                    "index", index,
                    "par", par,
                    "error", msg));
            } catch (JsonProcessingException e) {
                // On serialization failure, a fixed JSON with section none and index -1 is
                // returned, carrying the exception text.
                return String.format(DEF_ERR, e.getMessage());
            }
        }

        /**
         * При необходимости отправить признак еще неотправленного сообщения
         *
         * @return Признак необходимости отправки сообщения
         */
        public boolean isNewThenReset() {
            // Returns true only on the first call after construction and false on every later
            // call; two calls give true, then false.
            if (this.added) {
                this.added = false;
                return true;
            } else {
                return false;
            }
        }

        public PathPar getPathPar() { return pathPar; }

        public TmplPar getTmplPar() { return tmplPar; }

        public DbConnPar getDbConnPar() { return dbConnPar; }

        public BankPar getBankPar() { return bankPar; }

        public int getIndex() { return index; }

        public String getValue() { return value; }

        public String getValueForCheck() { return valueForCheck; }

        public String getError() { return error; }

        public boolean isAdded() {
            return added;
        }

        public boolean isWarn() {
            return warn;
        }

    }

    /***
     * Проверка папок
     *
     * @param profile Профиль плагина
     * @return Список проверок
     */
    private static List<CheckPar> checkPathPar(Profile profile, boolean ciFs) {
        // paths collects the normalized form of each folder seen so far, upper-cased when ciFs is
        // set, in PathPar order.
        List<CheckPar> checkPars = new ArrayList<>();
        Set<String> paths = new HashSet<>();

        for (PathPar pathPar : PathPar.values()) {

            // val may be null. A required empty value gets one error and skips the remaining
            // checks; an optional empty value is just skipped.
            String val = getPathPar(profile, pathPar);

            // Проверка на заполненность
            if (pathPar.isRequired() && (val == null || val.isEmpty())) {
                checkPars.add(new CheckPar(pathPar, val, val,
                        String.format("Не заполнен путь к каталогу для \"%s\"", pathPar.getTitle())));
            }

            // Empty values go no further, so they are never compared for duplicates or tested on
            // disk.
            if (val == null || val.isEmpty())
                continue;

            // Проверка корректности
            try {
                // Paths.get throws InvalidPathException for a string the file system cannot parse.
                // That single error replaces all further checks for this folder.
                java.nio.file.Path pathDir = Paths.get(val);

                // Проверка на задвоение
                String normPath = pathDir.normalize().toString();
                // Example: with ciFs, "/data/x/../Forms" and "/DATA/forms" both become
                // "/DATA/FORMS". Only the later one in PathPar order is reported.
                String path = ciFs ? normPath.toUpperCase() : normPath;
                if (paths.contains(path)) {
                    checkPars.add(new CheckPar(pathPar, val, val,
                            String.format("Совпадение пути к каталогу '%s' для \"%s\"",
                                    val, pathPar.getTitle())));
                }
                // Added even when it was a duplicate; the set keeps a single copy.
                paths.add(path);

                // Проверка, что каталог существует
                if (!Files.isDirectory(pathDir)) {
                    // A folder that does not exist is an error, and the read and write checks
                    // below are then skipped.
                    checkPars.add(new CheckPar(pathPar, val, val,
                            String.format("Каталог не существует '%s' для \"%s\"",
                                    val, pathPar.getTitle())));
                }

                // Если путь фиксированный, то проверим, что имя папки корректное
                if (pathPar.isFixed()) {
                    // Last name element after normalization; a root path has none and is compared
                    // as "". Example: if getDef() is "forms", "/a/forms/" passes, and "/a/Forms"
                    // passes only when ciFs is set.
                    java.nio.file.Path fileName = pathDir.normalize().getFileName();
                    String invPathDir = fileName == null ? "" : fileName.toString();
                    if (ciFs && !pathPar.getDef().equalsIgnoreCase(invPathDir) ||
                        !ciFs && !pathPar.getDef().equals(invPathDir)) {
                        // For this check the reported value is the final folder name, not the
                        // whole path.
                        checkPars.add(new CheckPar(pathPar, invPathDir, invPathDir,
                                String.format("Конечный каталог в пути к каталогу должен иметь имя '%s' для \"%s\"",
                                        pathPar.getDef(), pathPar.getTitle())));
                    }
                }

                // Если каталог существует, проверим его доступность на чтение и запись
                if (Files.isDirectory(pathDir)) {
                    // Read and write access are checked separately, so a folder can get two
                    // entries.
                    if (!Files.isReadable(pathDir)) {
                        checkPars.add(new CheckPar(pathPar, val, val,
                                String.format("Каталог '%s' для \"%s\" недоступен для чтения",
                                        val, pathPar.getTitle())));
                    }
                    if (!Files.isWritable(pathDir)) {
                        checkPars.add(new CheckPar(pathPar, val, val,
                                String.format("Каталог '%s' для \"%s\" недоступен для записи",
                                        val, pathPar.getTitle())));
                    }
                }

            } catch (InvalidPathException e) {
                // The parser message is appended so the user sees which part of the path was
                // rejected.
                checkPars.add(new CheckPar(pathPar, val, val,
                        String.format("Значение '%s' для \"%s\" не является корректным путем к каталогу: %s",
                                val, pathPar.getTitle(), e.getMessage())));
            }
        }

        return checkPars;
    }

    /***
     * Проверка шаблонов
     *
     * @param profile Профиль плагина
     * @return Список проверок
     */
    private static List<CheckPar> checkTmplPar(Profile profile) {
        // tmpl holds the templates seen so far; duplicates are compared exactly, case included.
        List<CheckPar> checkPars = new ArrayList<>();
        Set<String> tmpl = new HashSet<>();

        for (TmplPar tmplPar : TmplPar.values()) {
            // Whitespace-only counts as empty here because of isBlank, unlike the folder check,
            // which uses isEmpty.
            String val = getTmplPar(profile, tmplPar);

            // Проверка на заполненность
            if (tmplPar.isRequired() && (val==null || val.isBlank())) {
                // An empty required template is recorded with "" as its value.
                checkPars.add(new CheckPar(tmplPar, "", "",
                        String.format("Не заполнен шаблон файла для \"%s\"", tmplPar.getTitle())));
            }

            if (val==null || val.isBlank())
                continue;

            // Проверка на задвоение
            if (tmpl.contains(val)) {
                // The first use of a template passes; each later identical template is reported.
                checkPars.add(new CheckPar(tmplPar, val, val,
                        String.format("Совпадение шаблона файла '%s' для \"%s\"",
                                val, tmplPar.getTitle())));
            }
            tmpl.add(val);

            // Проверка на корректность макросов подстановки
            Set<String> nomatch = new HashSet<>(StringUtil.getMatchStrings(val, regex, 1));
            // Removes the allowed macro names; anything left is unknown. Example:
            // "{ОГРН}_{Foo}.xml" yields {ОГРН, Foo}, and removing validTmpl leaves [Foo], which
            // the message shows.
            nomatch.removeAll(validTmpl);
            if (!nomatch.isEmpty()) {
                checkPars.add(new CheckPar(tmplPar, val, val,
                        String.format("Неизвестные подстановочные параметры для \"%s\": %s",
                        tmplPar.getTitle(), nomatch)));
            }
        }

        return checkPars;
    }

    /***
     * Проверка соединения с БД
     *
     * @param profile Профиль плагина
     * @return Список проверок
     */
    private static List<CheckPar> checkDbConnPar(Profile profile) {
        List<CheckPar> checkPars = new ArrayList<>();

        // Track whether every value is empty and whether every value is filled; blank counts as
        // empty.
        boolean all_empty = true;
        boolean all_fill = true;
        DbConnPar emptyDbConnPar = null;
        // Проверка на полноту
        for (DbConnPar dbConnPar : DbConnPar.values()) {

            String val = getDbConnPar(profile, dbConnPar);

            boolean val_empty = (val==null || val.isBlank());

            // Keeps the last empty parameter in DbConnPar order; the warning below is attached to
            // it.
            if (val_empty)
                emptyDbConnPar = dbConnPar;
            // When nothing is filled, no entry is produced, so leaving the connection entirely
            // unset is accepted.
            all_empty &= val_empty;
            all_fill  &= !val_empty;
        }

        // Все параметры пустые
        if (all_empty)
            return checkPars;

        // Заполнены не все параметры
        if (!all_fill) {
            // A partly filled connection gives one warning (warn true) rather than an error, and
            // the driver and URL checks are skipped. Example: driver and URL set but user and
            // password empty puts the warning on whichever of those two comes later in DbConnPar.
            checkPars.add(new CheckPar(
                emptyDbConnPar, "", "",
                "Заполнены не все параметры соединения с БД", true));
            return checkPars;
        }

        // Проверка согласованности значений
        String driver = getDbConnPar(profile, DbConnPar.DRIVER);
        try {
            // The driver and URL checks are independent, so both can report. The exception message
            // becomes the entry text.
            DbUtil.checkValidDriver(driver);
        } catch (DBCheckException e) {
            checkPars.add(new CheckPar(DbConnPar.DRIVER, driver, driver, e.getMessage()));
        }

        String url = getDbConnPar(profile, DbConnPar.URL);
        try {
            // The URL is checked against the driver given above.
            DbUtil.checkDriverUrl(driver, url);
        } catch (DBCheckException e) {
            checkPars.add(new CheckPar(DbConnPar.URL, url, url, e.getMessage()));
        }

        return checkPars;
    }

    /***
     * Проверка параметров профилей коммерческих организаций
     * (т.н. кодов организации, банков)
     *
     * @param profile Профиль плагина
     * @param jdbcTemplate JdbcTemplate
     * @return Список проверок
     */
    private static List<CheckPar> checkBankPar(Profile profile, JdbcTemplate jdbcTemplate) {
        List<CheckPar> checkPars = new ArrayList<>();

        // Allowed BNKPZN values: the integer codes of every type in BankType.
        Set<Integer> types = BankType.getBankTypeList().stream()
                .map(BankType::getIntCode).collect(Collectors.toSet());
        // biks gathers each bank's BIK for the duplicate and link checks, realbikAndEname the
        // joined realbik and ename pairs, and linkBiks every LINKBIK referenced.
        Set<Integer> biks = new HashSet<>();
        Set<String>  realbikAndEname = new HashSet<>();
        Set<Integer> linkBiks = new HashSet<>();
        // 1-based bank position, used as the CheckPar index and in bankTitle.
        int cnt = 0;

        for (Bank bank : profile.getBanks().getValue()) {
            cnt++;

            // Дополнительные атрибуты для вывода в сообщении
            String bankTitle = bank.getBankTitle(cnt);

            // Дополнительные атрибуты для проверки дубликатов realbik и ename
            String realbik = "";
            // Default to "" so that a bank without these values skips the pair check.
            String ename   = "";

            for (BankPar bankPar : BankPar.values()) {

                // String form of the parameter, which may be null.
                String val = bank.getPar(bankPar);

                // Проверка на заполненность
                if (bankPar.isRequired() && (val==null || val.isBlank())) {
                    // Кроме случая с параметром realbik при bnkPzn = BankType.CODM50.getIntCode()
                    if (bankPar != BankPar.REALBIK ||
                       !BankType.CODM50.getIntCode().equals(bank.getIntegerPar(BankPar.BNKPZN)))
                    {
                        // A required value left blank is an error, except REALBIK on a bank whose
                        // BNKPZN equals the CODM50 code.
                        checkPars.add(new CheckPar(bankPar, cnt, "", "",
                                String.format("Не заполнен реквизит КО \"%s\" для \"%s\"",
                                        bankPar.getTitle(), bankTitle)));
                    }
                }

                if (val != null) {
                    // Проверка на корректность значений параметров
                    String regex = bankPar.getRegex();
                    // Pattern.matches requires the whole value to match. It also runs on empty
                    // strings, so a required empty field can get both a fill error and a pattern
                    // error, and an optional empty field is reported if its pattern rejects "". An
                    // empty REALBIK on a CODM50 bank is exempt here too.
                    if (regex!=null && !regex.isBlank() && !Pattern.matches(regex, val)) {
                        if (bankPar != BankPar.REALBIK ||
                            !BankType.CODM50.getIntCode().equals(bank.getIntegerPar(BankPar.BNKPZN)) ||
                            (val!=null && !val.isBlank()))
                        {
                            checkPars.add(new CheckPar(bankPar, cnt, val, val,
                                String.format("Значение реквизита КО \"%s\" '%s' для \"%s\" не соответствует шаблону: %s",
                                        bankPar.getTitle(), val, bankTitle, bankPar.getError())));
                        }
                    }
                }

                // Extra checks for some parameters; the other BankPar values need nothing more.
                switch (bankPar) {

                    case BNKPZN:
                        // Проверяем, что bnkpzn - корректный
                        Integer bnkPzn = bank.getIntegerPar(bankPar);
                        // An unset BNKPZN passes here; only a set value outside the known codes is
                        // reported.
                        if (bnkPzn != null && !types.contains(bnkPzn)) {
                            checkPars.add(new CheckPar(bankPar, cnt,
                                bnkPzn.toString(), bnkPzn.toString(),
                                String.format("Некорректное значение реквизита типа организации для \"%s\": %d",
                                        bankTitle, bnkPzn)));
                        }
                        break;

                    case BIK:
                        // Проверка на задвоение значений bik
                        Integer bik = bank.getIntegerPar(bankPar);
                        if (bik != null) {
                            // The first bank with a BIK passes and each later bank with that BIK
                            // is reported. Example: BIK 5 on banks 1 and 3 gives one entry with
                            // index 3.
                            if (biks.contains(bik)) {
                                checkPars.add(new CheckPar(bankPar, cnt,
                                    bik.toString(), bik.toString(),
                                    String.format("Дублирование кода организации для \"%s\": %d",
                                            bankTitle, bik)));
                            }
                            biks.add(bik);
                        }
                        break;

                    // Дополнительно проверим, что связанные коды есть среди доступных
                    case LINKBIK:
                        Integer linkBik = bank.getIntegerPar(bankPar);
                        // Collected now and checked against all declared BIKs once every bank has
                        // been read.
                        if (linkBik != null)
                            linkBiks.add(linkBik);
                        break;

                    // Дополнительная проверка на задвоение кода организации и конфигурации отчетности
                    case REALBIK:
                        // Kept for the realbik and ename pair check below.
                        realbik = bank.getStringPar(bankPar);
                        break;

                    // Дополнительная проверка на задвоение кода организации и конфигурации отчетности
                    case ENAME:
                        ename = bank.getStringPar(bankPar);
                        break;
                }
            } // по банку (закончили анализ реквизитов для текущего бика)

            // Проверка на задвоение комбинации realbik + ename
            if (!realbik.isBlank() && !ename.isBlank()) {
                // The key is the plain joined string of realbik and ename, checked only when both
                // are non-blank. A repeated pair is reported on ENAME with this bank's index.
                if (realbikAndEname.contains(realbik+ename)) {
                    checkPars.add(new CheckPar(BankPar.ENAME, cnt,
                            realbik+ename, realbik+ename,
                            String.format("Дублирование значений пары реквизитов для \"%s\": " +
                                            "БИК организации %s и конфигурация отчетности '%s'",
                                    bankTitle, realbik, ename)));
                }
                realbikAndEname.add(realbik+ename);
            }

        } // по банкам (закончили анализ текущего банка)

        // Проверка вхождения связанных кодов организаций в общий список
        linkBiks.removeAll(biks);
        // 0 counts as no link and is never reported. Example: biks {1, 2} and linkBiks {0, 2, 7}
        // leave {7}, reported as "7" with index -1.
        linkBiks.remove(0);
        if (!linkBiks.isEmpty()) {
            // All unknown link codes are joined into one entry rather than one per bank.
            String invLinkBiks = linkBiks.stream().map(String::valueOf).collect(Collectors.joining(", "));
            checkPars.add(new CheckPar(BankPar.LINKBIK, -1,
                invLinkBiks, invLinkBiks,
                String.format("Некорректные коды привязки организаций: %s",
                        invLinkBiks)));
        }

        // Состояние Профиль КО <> Данные
        if (jdbcTemplate != null) {
            // Only runs with a JdbcTemplate. BIK codes present in ldv_fin_datal but missing from
            // the profile are reported in one entry with index -1. A failing query is not caught
            // here, so its DataAccessException reaches the caller.
            Set<Integer> distinctBik = new HashSet<>(jdbcTemplate.queryForList(
                    "select distinct bik from ldv_fin_datal", Integer.class));
            distinctBik.removeAll(biks);
            if (!distinctBik.isEmpty())
                checkPars.add(new CheckPar(BankPar.BIK, -1,
                        distinctBik.stream().map(String::valueOf).collect(Collectors.joining(", ")),
                        distinctBik.stream().map(String::valueOf).collect(Collectors.joining(", ")),
                        String.format("Коды организаций у сохраненных данных, отсутствующие в профиле: %s",
                                distinctBik.stream().map(String::valueOf).collect(Collectors.joining(", "))))
                );
        }

        return checkPars;
    }
    //endregion
}
