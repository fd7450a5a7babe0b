/*
 * Reads a Windows-1251 EDIFACT interchange file one segment at a time and collects the ARR data
 * segments into a map keyed by code, then column, then row, holding parameter name/value pairs.
 * The get method splits buffered text into the segment list, using the separators currently in
 * effect. Parse then acts on the segment's tag: a UNA segment replaces those separators, while
 * UNH, DTM and DSI are validated and stored as headers. ARR data is kept only when the DTM 273
 * date equals dt and the DSI kod equals bik, and parsing stops at UNT after its reference and
 * segment count are checked.
 */
package ru.ixravik.delta.core.data;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.StoreDataModel.StoreCodeMap;

public class UNEdifact {

    private static final Logger log = LoggerFactory.getLogger(UNEdifact.class);

    private static final int BUFFER_SIZE_INIT = 1024;

    private static final String SEGMENT_TERMINATOR = "'";
    private static final String ELEMENT_SEPARATOR = "+";
    private static final String SUBELEMENT_SEPARATOR = ":";

    /**
     * Header segments seen so far; parse uses them to validate the message and to decide whether
     * ARR data applies.
     */
    private SegmentUNA _UNA_ = null;
    private SegmentUNH _UNH_ = null;
    private SegmentDTM _DTM_97_ = null;
    private SegmentDTM _DTM_273_ = null;
    private SegmentDSI _DSI_ = null;
    private SegmentUNT _UNT_ = null;

    /**
     * Raw chunk read from the file; sb keeps text that is read but not yet consumed between get
     * calls.
     */
    private final char cbuf[] = new char[BUFFER_SIZE_INIT];
    private StringBuilder sb = new StringBuilder(BUFFER_SIZE_INIT);
    /**
     * Number of segments from UNH onward, including UNT itself, compared with the count UNT
     * declares.
     */
    private int count = 0;

    private final String bik, dt, fileName;

    private Map<String, StoreCodeMap> dataMap = new HashMap<>();

    private List<String> segment = new ArrayList<>();

    private String tag;

    /**
     * Three states: null means the filter must be re-evaluated at the next ARR, which happens
     * after each new DTM 273 or DSI segment.
     */
    private Boolean useData = null;
    /**
     * UNA is looked for only once, on the first get call that finds buffered text.
     */
    private boolean findUNA = true;

    private String segmentTerminator = SEGMENT_TERMINATOR;
    private String elementSeparator = ELEMENT_SEPARATOR;
    private String subElementSeparator = SUBELEMENT_SEPARATOR;
    /**
     * Escape forms using '?' as the release character; they are rebuilt whenever UNA changes the
     * separators.
     */
    private String unmaskSegmentTerminator = "?" + SEGMENT_TERMINATOR;
    private String unmaskElementSeparator = "?" + ELEMENT_SEPARATOR;
    private String unmaskSubElementSeparator = "?" + SUBELEMENT_SEPARATOR;

    /**
     * Each call builds a fresh instance, because the buffer, separators and headers are per-file
     * parsing state.
     */
    public static Map<String, StoreCodeMap> parse(@NonNull String bik, @NonNull String dt, @NonNull String fileName)
            throws FileNotFoundException, IOException, ParseException {
        return new UNEdifact(bik, dt, fileName).parse();
    }

    private Map<String, StoreCodeMap> parse()  throws FileNotFoundException, IOException, ParseException {
        try (   InputStream inputStream = new FileInputStream(fileName);
                Reader reader = new InputStreamReader(inputStream, SysUtils.csWindows1251);
                BufferedReader bufferReader = new BufferedReader(reader);)
        {
            while (true) {
                get(bufferReader);
                // get leaves the segment empty when input ends without a terminator or a segment
                // is empty, so reaching end of file before UNT ends here with an error.
                if (segment.size() == 0)
                    throw new ParseException("Неизвестный формат файла");
                tag = segment.get(0);
                if (tag.equals("ARR")) {
                    // The header check and the date/kod match run once per header change, not for
                    // every ARR.
                    if (useData == null) {
                        List<String> segments = new ArrayList<>();
                        if (_UNH_ == null) segments.add("UNH");
                        if (_DTM_273_ == null) segments.add("DTM" + subElementSeparator + "273");
                        if (_DSI_ == null) segments.add("DSI");
                        if (segments.size() != 0)
                            throw new ParseException("Отсутствуют необходимые сегменты: " + String.join(",", segments));
                        // getDate formats the raw date, e.g. format 102 turns YYYYMMDD into
                        // YYYY-MM-DD, so dt must be given in that dashed form to match.
                        useData = (_DTM_273_.getDate().equals(dt) && _DSI_.kod.equals(bik));
                        if (!useData) log.warn("Пропуск данных: date='{}'; kod='{}'", _DTM_273_.getDate(), _DSI_.kod);
                    } if (useData) {
                        // 0:segment ID
                        // 1:(code, column, row, ~param=value~;...)
                        exception(2);
                        // full is false, so a doubled '?' stays as is when the parameter block
                        // reaches split_params.
                        String data[] = split(segment.get(1), false);

                        // The ARR composite must have exactly code, column, row and parameter
                        // block; String.split drops trailing empty parts, so an empty last part
                        // fails this check.
                        exception(data.length != 4);

                        Map<String, String> params = split_params(data[3]);
                        exception(params == null);

                        // Intermediate maps are created on first use; a later ARR for the same
                        // code, column and row merges its parameters, overwriting equal names.
                        StoreCodeMap codeMap = dataMap.get(data[0]);
                        if (codeMap == null) {
                            dataMap.put(data[0], codeMap = new StoreCodeMap());
                        } Map<String, Map<String, String>> colMap = codeMap.get(data[1]);
                        if (colMap == null) {
                            codeMap.put(data[1], colMap = new HashMap<>());
                        } Map<String, String> strMap = colMap.get(data[2]);
                        if (strMap == null) {
                            colMap.put(data[2], strMap = new HashMap<>());
                        } strMap.putAll(params);
                    }
                } else
                if (tag.equals("UNA")) {
                    // 0:segment ID
                    // 1:('subElementSeparator','elementSeparator','rezerved','segmentTerminator')
                    exception(2);

                    // Holds the six service characters that get copied right after the UNA tag.
                    String separators = segment.get(1);
                    exception(separators.length() != 6);

                    // Position 0 gives the sub-element separator, 1 the element separator, 4 the
                    // reserved character, which must be a space, and 5 the terminator; positions 2
                    // and 3 are not used, so '?' remains the release character.
                    _UNA_ = new SegmentUNA(separators);
                    exception(!_UNA_.reserved.equals(" "));

                    segmentTerminator = _UNA_.segmentTerminator;
                    elementSeparator = _UNA_.elementSeparator;
                    subElementSeparator = _UNA_. subElementSeparator;
                    unmaskSegmentTerminator = "?" + segmentTerminator;
                    unmaskElementSeparator = "?" + elementSeparator;
                    unmaskSubElementSeparator = "?" + subElementSeparator;
                } else
                if (tag.equals("UNH")) {
                    // 0:segment ID
                    // 1:(referense no)
                    // 2:message type
                    exception(3);
                    _UNH_ = new SegmentUNH(segment.get(1), segment.get(2));
                    // Only the GESMES message type is accepted.
                    if (!_UNH_.isSupport())
                        throw new ParseException(String.format("Неподдерживаемый тип сообщения UNH ='%s'", _UNH_.name));
                } else
                if (tag.equals("DTM")) {
                    // 0:segment ID
                    // 1:(id, date, format)
                    exception(2);
                    String data[] = split(segment.get(1));

                    exception(data.length != 3);
                    // Only qualifiers 97 and 273 are allowed, each at most once per file.
                    if (data[0].equals("97")) {
                        exception(_DTM_97_ != null);
                        _DTM_97_ = new SegmentDTM(data[1], data[2]);
                    } else if (data[0].equals("273")) {
                        exception(_DTM_273_ != null);
                        _DTM_273_ = new SegmentDTM(data[1], data[2]);
                        // Resetting forces the filter to be re-evaluated against the new date at
                        // the next ARR.
                        useData = null;
                    } else {
                        exception(true);
                    }
                } else
                if (tag.equals("DSI")) {
                    // 0:segment ID
                    // 1:(kod, regnom, pzn)
                    exception(2);
                    String data[] = split(segment.get(1));

                    exception(data.length != 3);
                    _DSI_ = new SegmentDSI(data[0], data[1], data[2]);
                    // DSI may appear again, and each one makes the next ARR compare against its
                    // kod.
                    useData = null;
                } else
                if (tag.equals("UNT")) {
                    // 0:segment ID
                    // 1:src segment count
                    // 2:reference no
                    _UNT_ = new SegmentUNT(Integer.parseInt(segment.get(1)), segment.get(2));
                    if (_UNH_ == null) throw new ParseException("Отсутствует сегмент UNH");
                    if (!_UNT_.id.equals(_UNH_.id))
                        throw new ParseException(String.format(
                                "Справочный номер сообщения: UNH = '%s' не соответствует UNT = '%s'",
                                _UNH_.id, _UNT_.id));
                    // count already includes this UNT segment, since get incremented it before
                    // returning.
                    if (_UNT_.count != count)
                        throw new ParseException(String.format("Количество сегментов %d не соответствует заголовку %d", count, _UNT_.count));
                    // Parsing ends at UNT; anything after it in the file is not read.
                    break;
                }
            }
        }
        return dataMap;
    }

    private void get(BufferedReader reader) throws IOException {
        int index = 0, pos = 0, begin = 0;

        segment.clear();
        while (true) {
            // UNA is matched anywhere in the first buffered text, and everything before it plus
            // its six characters is dropped from the buffer.
            if (findUNA && sb.length() != 0) {
                findUNA = false;
                if ((pos = sb.indexOf("UNA", index)) != -1) {
                    // pos moves past "UNA" to the first service character, and index points just
                    // after the sixth one.
                    index = (pos += 3) + 6;
                    // If the six characters are not all buffered yet, one more chunk is appended
                    // before taking the substring.
                    if (index > sb.length()) {
                        int bytes = reader.read(cbuf);
                        sb.append(cbuf, 0, bytes);
                    }
                    segment.add("UNA");
                    segment.add(sb.substring(pos, index));
                    sb = sb.delete(0, index);
                    return;
                }
            }
            // The search resumes from index, so escaped terminators already passed and text
            // already scanned are not checked again.
            index = sb.indexOf(segmentTerminator, index);
            if (index == -1) {
                // сегмента не дочитали
                if (reader.ready()) {
                    int bytes = reader.read(cbuf);
                    // The search continues from where the old text ended, since the old text is
                    // known to contain no terminator.
                    index = sb.length();
                    // продолжаем искать ' нет '?'
                    sb.append(cbuf, 0, bytes);
                } else {
                    // закончили читать
                    // обрабатывать нечего
                    return;
                }
            } else if (index == 0) {
                // пустой сегмент
                return;
            } else if (sb.charAt(index - 1) == '?') {
                // A terminator preceded by '?' is escaped text, so the search steps past it.
                index++;
            } else {
                // найден ' и не '?'
                String s = sb.substring(0, index).trim();
                pos = 0;
                begin = 0;
                // Because of the > 0 condition, a separator at position 0 never splits; escaped
                // separators are stepped over and stay inside the element.
                while ((pos = s.indexOf(elementSeparator, pos)) > 0) {
                    // нет '?'
                    if (s.charAt(pos - 1) != '?') {
                        segment.add(unmask(s.substring(begin, pos++)));
                        begin = pos;
                    } else {
                        pos++;
                    }
                }
                // нет '?' : последний без '?'
                segment.add(unmask(s.substring(begin)));
                // Removes the segment and its terminator, leaving the remaining text for the next
                // call.
                sb = sb.delete(0, index + 1);
                // Segments from UNH onwards are counted, UNT included, and the total is checked
                // against the value in UNT.
                if (_UNH_ != null || segment.get(0).equals("UNH")) count++;
                return;
            }
        }
    }


    /**
     * Unescapes element separators and terminators only; escaped sub-element separators stay, so
     * split can still tell them from real ones.
     */
    private String unmask(String s){
        return s.replace(unmaskElementSeparator, elementSeparator)
                .replace(unmaskSegmentTerminator, segmentTerminator);
    }

    /**
     * Escaped sub-element separators are hidden as NUL before splitting and restored afterwards,
     * e.g. "A?:B:C" yields "A:B" and "C"; with full set, "??" also becomes "?".
     */
    private String[] split(String s, boolean full) {
        int pos;
        String data[] = s.replace(unmaskSubElementSeparator, "\0").split(subElementSeparator);
        pos = data.length;
        while (pos-- > 0) {
            String tmp = data[pos].replace("\0", subElementSeparator);
            data[pos] = (full) ? tmp.replace("??", "?") : tmp;
        }
        return data;
    }

    private String[] split(String s) {
        return split(s, true);
    }

    /**
     * Expects "~name=value~;" entries, e.g. "~a=1~;~b=2~;" strips to "a=1~;~b=2", splits into
     * "a=1" and "b=2", and returns {a=1, b=2}; any other shape returns null.
     */
    private Map<String, String> split_params(String s) throws ParseException {
        if (s.startsWith("~")  && s.endsWith("~;") && s.length() > 3) {
            // "?~" is hidden as NUL so an escaped tilde cannot end an entry; it is restored as a
            // plain "~".
            String data[] = s.substring(1, s.length() - 2).replace("?~", "\0").split("~;~");
            if (data.length != 0) {
                Map<String, String> params = new HashMap<>();
                int indx = data.length;
                while (indx-- > 0) {
                    // "?=" is protected the same way, so only an unescaped '=' divides name from
                    // value.
                    String token[] = data[indx].replace("\0", "~").replace("?=", "\0").split("=");
                    exception(token.length > 2);
                    // An entry without '=' (or with an empty value, which split drops) is skipped
                    // silently; a repeated name is an error.
                    if (token.length == 2 &&
                            params.put(token[0].replace("\0", "="),
                                    token[1].replace("\0", "=")) != null)
                        throw new ParseException("Дублирование переменных: " + s);
                }
                return params;
            }
        }
        return null;
    }

    /**
     * Requires the current segment to have exactly size elements, tag included.
     */
    private void exception(int size) throws ParseException {
        exception(size != segment.size());
    }

    private void exception(boolean b) throws ParseException {
        if (b) throw new ParseException(
                String.format("Неподдерживаемый формат сегмента '%s'", segment.toString()));
    }


    /**
     * Inner class with a private constructor, so only this parser creates these exceptions.
     */
    public class ParseException extends Exception {
        private ParseException(String message) {
            super(message);
        }
    }

    private UNEdifact(final String bik, final String dt, final String fileName) {
        this.bik = bik; this.dt = dt; this.fileName = fileName;
    }

    private class SegmentUNA {
        final String subElementSeparator, elementSeparator, reserved, segmentTerminator;
        private SegmentUNA(String separators) {
            subElementSeparator = String.valueOf(separators.charAt(0));
            elementSeparator = String.valueOf(separators.charAt(1));
            reserved = String.valueOf(separators.charAt(4));
            segmentTerminator = String.valueOf(separators.charAt(5));
        }
    }

    private class SegmentUNH {
        final String id, name;
        boolean isSupport() {
            return name.equals("GESMES");
        }
        private SegmentUNH(final String id, final String name) {
            this.id = id; this.name = name;
        }
    }

    private class SegmentDTM {
        private String dt_ = null;
        final String dt, format;
        /**
         * Formats once and caches; format 102 needs eight digits and 204 needs fourteen
         * (YYYYMMDDhhmmss to YYYY-MM-DD hh:mm:ss), and an unknown format is reported only when the
         * date is first requested.
         */
        String getDate() throws ParseException {
            if (dt_ == null) {
                if (format.equals("102")) {
                    dt_ = String.format("%s-%s-%s",
                            dt.substring(0, 4),dt.substring(4, 6),dt.substring(6, 8));
                } else if (format.equals("204")) {
                    dt_ = String.format("%s-%s-%s %s:%s:%s",
                            dt.substring(0, 4),dt.substring(4, 6),dt.substring(6, 8),
                            dt.substring(8, 10),dt.substring(10, 12),dt.substring(12, 14));
                } else {
                    throw new ParseException("Неизвестный формат: " + format);
                }
            } return dt_;
        }
        private SegmentDTM(final String dt, final String format) {
            this.dt = dt;
            this.format = format;
        }
    }

    private class SegmentDSI {
        /**
         * kod is matched against bik to select data; regnom and pzn are only stored.
         */
        final String kod, regnom, pzn;
        private SegmentDSI(final String kod, final String regnom, final String pzn) {
            this.kod = kod; this.regnom = regnom; this.pzn = pzn;
        }
    }

    /**
     * Declared segment count and reference number, checked against count and the UNH reference.
     */
    private class SegmentUNT {
        final int count;
        final String id;
        private SegmentUNT(final int count, final String id) {
            this.count = count; this.id = id;
        }
    }
}
