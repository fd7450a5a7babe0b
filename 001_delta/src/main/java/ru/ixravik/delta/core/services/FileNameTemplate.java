/*
 * Builds the output name for a report file from a profile template whose {Token} groups are filled
 * from the form code, report date, bank id, the bank record from ProfileComponent, session
 * variables in MainLogic and, for date-time and unique id, data read from the file itself. The
 * template is first checked for brace alternation, then each group is substituted once, prefix,
 * postfix and the source extension are added, and forbidden characters become '-'. The result is
 * placed beside the source file. An empty template falls back to the default, except for CONTROL,
 * which keeps the file's own name.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.InvalidParameterException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.MetaDAO;
import ru.ixravik.delta.core.data.Pair;
import ru.ixravik.delta.core.xml.XMLHelper;

/**
 * Название файла по умолчанию вида: F{ОКУД}{КодПотока}_{Код}_{ДатаВремяФормирования}
 */ 
class FileNameTemplate {

    private static final Logger log = LoggerFactory.getLogger(FileNameTemplate.class);
    //Шаблон по умолчанию
    private static final String TEMPLATE_FILENAME_DEFAULT = String.format("F{%s}{%s}_{%s}_{%s}", Token.ОКУД, Token.КодПотока, Token.Код, Token.ДатаВремяФормирования);
    /**
     * The lazy match takes the shortest brace group, so "{Код}_{ОКУД}" yields two matches rather
     * than one spanning both.
     */
    private static final Pattern patternFileName = Pattern.compile("[{].+?[}]");
    /**
     * Used for non-XML files, applied to the last-modified time in the system zone.
     */
    private static final DateTimeFormatter dtfDATETIME_FILE = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");

    /**
     * Constant names are the literal group names used in templates and the XML attribute names
     * read in getInfo; the bit mask in get needs every ordinal to stay under 32.
     */
    private enum Token {БИК, ДатаВремяФормирования, ИмяПользователя, Код, КодПотока, КодТУ, КодФормы, ОГРН, ОКАТО, ОКПО, ОКУД, ОтчДата, РегистрационныйНомер, УникИдОЭС}

    /**
     * Only these extensions are accepted when a date-time or unique-id group needs data from the
     * file.
     */
    private enum TemplateFileExtension {xml, zip, xls, xlsx, delta, txt}

    /** Недопустимые символы в названии файла:  \ / : * ? " > < | */
    private static final char[] INVALID_SYMBOLS = {92, 47, 58, 42, 63, 34, 62, 60, 124};
    private static final char DEFAULT_CHAR_FOR_REPLACE = '-';

    static String get(TemplateFileName template, MainLogic mainLogic, File file) throws Exception{
        // Session variant: user name, stream code, prefix and postfix come from mainLogic, so no
        // user-name supplier is passed.
        return get(template, mainLogic.getCode(), mainLogic.getDate(), mainLogic.getBik(), mainLogic, file, null);
    }

    static String get(TemplateFileName template, String code, String date, String bik, File file, Supplier<String> queryUserName) throws Exception{
        // Without a session every value must be given up front; stream code, prefix and postfix
        // then come out empty.
        if (code==null || date==null || bik==null || file==null || queryUserName==null) {
            log.error("template={} code={} date={} bik={} file={} supplierUsername={}", template, code, date, bik, file, queryUserName);
            throw new InvalidParameterException("Входные параметры должны быть определены");
        }
        return get(template, code, date, bik, null, file, queryUserName);
    }

    /**
     * список параметров, доступных для использования в разделах
     */
    static String getTokens(){ return new JsonStringBuilder(128).beginArray().append(Token.values()).endArray().toString(); }

    /**
     * Недопустимые символы для имени файла
     */
    static String getInvalidSymbols(){ return new JsonStringBuilder(128).beginArray().append(INVALID_SYMBOLS).endArray().toString(); }

    private static String get(TemplateFileName template, final String code, final String date, final String bik, final MainLogic mainLogic, final File file, final Supplier<String> queryUserName) throws Exception{
        if (file == null) throw new Exception("Имя файла неопределенно");
        if (!file.exists()) throw new Exception("Файл не найден: " + file.getPath());
        
        String templateValue = ProfileComponent.getTemplate(template);
        if (templateValue == null || templateValue.isEmpty()) {
            // For CONTROL with no template the bare file name is returned, not a path, and no
            // checks or substitutions run.
            if (template.equals(TemplateFileName.CONTROL))
                return file.getName();
            templateValue = TEMPLATE_FILENAME_DEFAULT;
        }

        String ext = SysUtils.getExtension(file.getName());
        
        // Проверка количества и порядка тегов для формирования названия файла
        boolean f_open_bracked = false, f_close_bracked = false;
        int open_pos = 0, close_pos = 0;
        // A '{' while a group is open, or a '}' right after another '}', throws with 1-based
        // positions; "a{b{c}" fails at position 4, with the open group reported at 2.
        for(int i=0; i<templateValue.length(); i++) {
            switch (templateValue.charAt(i)) {
                case '{':
                    if (f_open_bracked)
                        throw new Exception(String.format("%s: ошибка открытия группы (позиция:%d), ранее открытая группа (позиция:%d) не закрыта", templateValue, i+1, open_pos+1));
                    else {
                        open_pos = i;
                        f_open_bracked = true;
                        f_close_bracked = false;
                    }
                    break;
                case '}': 
                    if (f_close_bracked)
                        throw new Exception(String.format("%s: ошибка закрытия группы (позиция:%d), группа уже закрыта (позиция:%d)", templateValue, i+1, close_pos+1));
                    else {
                        close_pos = i;
                        f_close_bracked = true;
                        f_open_bracked = false;
                    }
                    break;
            }
        }

        // Read from the file at most once, and only when a date-time or unique-id group appears.
        Pair<String, String> info = null;
        final EloBnk eloBnk = new ProfileComponent().getEloBnk(bik);

        // каждая группа подставляется один раз (битовая маска обработанных)
        int tokens = 0;
        // The matcher scans the template as first read while templateValue is rewritten;
        // String.replace swaps every copy of a group at once, so a repeated group is already gone
        // and its bit makes the loop skip it.
        Matcher matcher = patternFileName.matcher(templateValue);
        while (matcher.find()) {
            String sToken = matcher.group(0);
            try{
                // Strips the braces; a name that is not a Token makes valueOf throw, which is
                // logged below and leaves that group in the name.
                Token token = Token.valueOf(sToken.substring(1, sToken.length()-1));
                int tokenBit = 1<<token.ordinal();
                if ((tokens & tokenBit) == 0){
                    tokens |= tokenBit;
                    String val = null;
                    if (token.equals(Token.БИК)){
                        val = eloBnk.getReal_bik();
                    } else if (token.equals(Token.ДатаВремяФормирования)) {
                        // Needs a supported extension, or the whole call fails.
                        if (info==null) info = getInfo(file, getTemplateFileExtension(ext));
                        val = info.getT1();
                    } else if (token.equals(Token.ИмяПользователя)) {
                        val = mainLogic != null ? mainLogic.getUserName() : queryUserName.get();
                    } else if (token.equals(Token.Код)) {
                        val = bik;
                    } else if (token.equals(Token.КодПотока)) {
                        // Empty when there is no session.
                        val = mainLogic!=null ? mainLogic.getVar("stream$code") : "";
                    } else if (token.equals(Token.КодТУ)) {
                        val = eloBnk.getTu();
                    } else if (token.equals(Token.КодФормы)) {
                        val = code;
                        // Both the form-code and OKUD groups get the session's additional$code
                        // value appended.
                        if (mainLogic != null) val += mainLogic.getVar("additional$code");
                    } else if (token.equals(Token.ОГРН)) {
                        val = eloBnk.getOgrn();
                    } else if (token.equals(Token.ОКАТО)) {
                        val = eloBnk.getOkato();
                    } else if (token.equals(Token.ОКПО)) {
                        val = eloBnk.getOkpo();
                    } else if (token.equals(Token.ОКУД)) {
                        // Falls back to the form code when the metadata has no OKUD.
                        val = MetaDAO.getOkud(code);
                        if (val.isEmpty()) val =code;
                        if (mainLogic != null) val += mainLogic.getVar("additional$code");
                    } else if (token.equals(Token.ОтчДата)) {
                        // Uses the report date with its hyphens removed.
                        val = date.replace("-", "");
                    } else if (token.equals(Token.РегистрационныйНомер)) {
                        val = eloBnk.getRegnom();
                    } else if (token.equals(Token.УникИдОЭС)) {
                        if (info == null) info = getInfo(file, getTemplateFileExtension(ext));
                        val = info.getT2();
                        // Non-XML files, or XML without the attribute, get a fresh random UUID, so
                        // this part differs on every call.
                        if (val == null) val = UUID.randomUUID().toString();
                    } else {
                        log.warn("Необработанная группа подстановки: {}", sToken);
                    }
                    // A null value leaves the group text in the name as it was.
                    if (val != null) templateValue = templateValue.replace(sToken, val);
                }
            } catch (IllegalArgumentException e){
                log.warn("Неизвестная группа подстановки: {}", sToken);
            }
        }

        // prefix$code and postfix$code wrap the substituted template, then the source extension is
        // reattached.
        templateValue = (mainLogic!=null ? mainLogic.getVar("prefix$code") : "") +
                      templateValue + (mainLogic!=null ? mainLogic.getVar("postfix$code") : "") +
                      "." + ext;

        // Проверка на недопустимые символы
        char[] _template = templateValue.toCharArray();
        int removal = 0;
        // Walks the name backward from its next-to-last character down to index 0, turning each
        // forbidden character into '-' and counting the swaps for the log.
        for(int i=_template.length-1; i-->0;){
            for(char _char: INVALID_SYMBOLS) {
                if(_char == _template[i]) {
                    _template[i] = DEFAULT_CHAR_FOR_REPLACE;
                    removal++;
                    break;
                }
            }
        }
        
        if (removal > 0) {
            String _dumbStr = templateValue;
            templateValue = String.valueOf(_template);
            log.warn("Недопустимые символы имени файла заменены на символ '{}': {} -> {}", DEFAULT_CHAR_FOR_REPLACE, _dumbStr, templateValue);
        }
        
        // The new name is placed in the directory of the source file.
        return file != null ? Paths.get(file.getParent(), templateValue).toString() : templateValue;
    }

    /**
     * Carries the root element's attributes out of the SAX parse; throwing it is how parsing stops
     * at the first element.
     */
    private static class AttributeSAXException extends SAXException{
        private final Attributes attributes;
        private AttributeSAXException(final Attributes attributes){
            this.attributes = attributes;
        }
    }

    /**
     * Чтение атрибутов корневого элемента, если формат файла -- xml
     */
    private static Attributes getXmlAttribute(File file) throws Exception{
        SAXParser saxParser = XMLHelper.getSAXParser();
        try(InputStream inputStream = new FileInputStream(file);){
            XMLReader xmlReader = saxParser.getXMLReader();
            // The handler throws on the first startElement, so only the root start tag is read,
            // not the whole document.
            xmlReader.setContentHandler(
                    new DefaultHandler() {
                        @Override
                        public void startElement(String uri, String localName,
                                                 String qName, Attributes attributes) throws SAXException {
                            throw new AttributeSAXException(attributes);
                        }
                    }
            );
            xmlReader.parse(new InputSource(inputStream));
        } catch (AttributeSAXException stop){
            return stop.attributes;
        }
        // Reached only if parsing ends without any element start.
        throw new Exception("Ошибка чтения атрибутов отчёта");
    }

    /**
     * Чтение информации из файла: дата-время формирования и уникальный идентификатор
     */
    private static Pair<String, String> getInfo(File file, TemplateFileExtension extension) throws Exception{
        String t1 = null, t2 = null;
        // For XML both values come from root attributes; for the other supported types only the
        // time is set, from the last-modified stamp, and t2 stays null.
        switch (extension){
            case xml:
                Attributes attributes = getXmlAttribute(file);
                t1 = attributes.getValue(Token.ДатаВремяФормирования.name());
                // Keeps digits only, so separators such as '-', 'T' and ':' drop out of the stamp.
                if (t1 != null) {
                    // удаление лишних символов
                    t1 = t1.replaceAll("\\D","");
                } else {
                    // When the attribute is missing, the current time is used instead.
                    t1 = SysUtils.df_yyyyMMddHHmmss.format(new Date());
                    log.warn("Атрибут '{}' не найден (), определено как текущее", Token.ДатаВремяФормирования.name());
                }
                t2 = attributes.getValue(Token.УникИдОЭС.name());
                break;
            default:
                t1 = dtfDATETIME_FILE.withZone(ZoneId.systemDefault()).format(FileTime.fromMillis(file.lastModified()).toInstant());
        }
        return new Pair<>(t1, t2);
    }

    /**
     * Расширение файла из списка поддерживаемых для последующей обработки
     */
    private static TemplateFileExtension getTemplateFileExtension(String extension) throws Exception{
        try{
            // The extension is lowercased, so "XML" matches xml; any other extension becomes a
            // checked Exception naming it.
            return TemplateFileExtension.valueOf(extension.toLowerCase());
        } catch (IllegalArgumentException e){
            throw new Exception("Неподдерживаемое расширение имени файла: " + extension);
        }
    }


}
