package ru.ixravik.delta.psd.nsi.util;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ru.ixravik.delta.common.utulity.DateUtil;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.common.utulity.ResourceUtil;
import ru.ixravik.delta.psd.nsi.dto.DbfField;
import ru.ixravik.delta.psd.nsi.exception.LoadErrorException;
import ru.ixravik.delta.psd.nsi.exception.NsiInvalidStructException;

public class DataLoad {

    private static final Logger log = LoggerFactory.getLogger(DataLoad.class);
    public static final String NSIMETAFLAG = "M";
    public static final String NSIPSDFLAG = "P";
    public static final String NSILOADFLAG = "L";
    public static final String NSIXMLFLAG = "D";
    public static final String NSIEXTRAFLAG = "E";
    public static final String NSINOXMLFLAG = "X";
    private JdbcTemplate jdbcTemplate;
    private DbType dbType;
    private Class<?> clazz = null;
    private Date curDate = null;

    private static final String TVARCHAR = "VARCHAR";
    private static final String TDECIMAL = "DECIMAL";
    private static final String TDOUBLE = "DOUBLE";
    private static final String TBOOLEAN = "BOOLEAN";
    private static final String TINTEGER = "INTEGER";
    private static final String TDATE = "DATE";
    private static final String TTIMESTAMP = "TIMESTAMP";
    private static final String TVARBINARY = "VARBINARY";

    private static final Set<String> typesWithLen = new HashSet<>();
    static {
        typesWithLen.add(TVARCHAR);
        typesWithLen.add(TDECIMAL);
    }
    private static final Map<DBFDataType, String> mapTypeH2 = new HashMap<>();
    private static final Map<String, Set<String>> mapDbfToDb = new HashMap<>();
    private static final String VC_DELTA_ROWNUM = "DELTA_ROWNUM";
    private static final Set<String> virtualCols = Set.of(VC_DELTA_ROWNUM);

    static {
        // тип поля DBF -> тип колонки H2
        mapTypeH2.put(DBFDataType.CHARACTER, TVARCHAR);
        mapTypeH2.put(DBFDataType.VARCHAR, TVARCHAR);
        mapTypeH2.put(DBFDataType.MEMO, TVARCHAR);
        mapTypeH2.put(DBFDataType.NUMERIC, TDECIMAL);
        mapTypeH2.put(DBFDataType.CURRENCY, TDECIMAL);
        mapTypeH2.put(DBFDataType.FLOATING_POINT, TDECIMAL);
        mapTypeH2.put(DBFDataType.DOUBLE, TDOUBLE);
        mapTypeH2.put(DBFDataType.LOGICAL, TBOOLEAN);
        mapTypeH2.put(DBFDataType.LONG, TINTEGER);
        mapTypeH2.put(DBFDataType.AUTOINCREMENT, TINTEGER);
        mapTypeH2.put(DBFDataType.DATE, TDATE);
        mapTypeH2.put(DBFDataType.TIMESTAMP, TTIMESTAMP);
        mapTypeH2.put(DBFDataType.TIMESTAMP_DBASE7, TTIMESTAMP);
        mapTypeH2.put(DBFDataType.BINARY, TVARBINARY);
        mapTypeH2.put(DBFDataType.BLOB, TVARBINARY);
        mapTypeH2.put(DBFDataType.VARBINARY, TVARBINARY);

        mapDbfToDb.put(TDECIMAL, Set.of(TVARCHAR));
        mapDbfToDb.put(TBOOLEAN, Set.of(TDECIMAL, TVARCHAR));
    }

    public void setClass(final Class<?> clazz){
        this.clazz = clazz;
    }

    /**
     * Загрузка данных таблицы из xml с опцией удаления перед загрузкой.
     * Xml предварительно преобразуется через xsl во временный файл.
     */
    public int loadXmlTableOptionDelete(final File file, final String idXml, final String table,
                                        long colsNum,
                                        Set<String> cols, final boolean append, String fieldName) throws LoadErrorException {
        log.info("loadXmlTableOD, load '{}' idxml '{}' table '{}' append '{}' fieldDelete '{}'",
                file.getPath(), idXml, table, append ? "Y" : "N", fieldName);

        //проверка корневого элемента xml
        try (FileInputStream fis = new FileInputStream(file)) {
            String root = XmlUtility.getRootElementName(fis);
            if (root != null && root.equalsIgnoreCase(idXml)) {
                //ок
            } else {
                log.error("loadXmlTableOD Invalid Xml");
                return -1;
            }
        } catch (IOException e){
            log.error("loadXmlTableOD Invalid file", e);
            return -1;
        }

        String xslName = String.format("xml-%s-%s.xsl", idXml.toLowerCase(), table.toLowerCase());
        Path tempFile = null;
        try (InputStream xslStream = ResourceUtil.getResourceAsStreamIgnoreError(clazz==null?this.getClass() : clazz,
                new String[]{"/xsl", xslName})) {
            tempFile = Files.createTempFile("xmldata_", ".xml");
            TransformerFactory factory = new TransformerFactoryImpl();
            Transformer transformer = factory.newTransformer(new StreamSource(xslStream));
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader reader = spf.newSAXParser().getXMLReader();
            transformer.transform(new SAXSource(reader, new InputSource(file.toURI().toString())),
                    new StreamResult(tempFile.toFile()));
        } catch (IOException | TransformerException | ParserConfigurationException | SAXException e){
            log.error("loadXmlTableOD Invalid file", e);
            if (tempFile != null) {
                tempFile.toFile().delete();
            }
            return -1;
        }

        try {
            if (!append){
                log.debug("loadXmlTableOD, delete all '{}'", table);
                jdbcTemplate.execute(getStatementDelete(table));
            }
            int rows = insertXmlTableOptionDelete(table, colsNum, cols, tempFile.toFile(), fieldName, getStatementDelete(table, fieldName));
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException e) {
                log.warn("loadXmlTableOD can't delele temp file '{}'", tempFile, e);
            }
            log.info("loadXmlTableOD, loaded rows {}", rows);
            return rows;
        } catch (DataAccessException e){
            log.error("loadXmlTableOD", e);
            throw new LoadErrorException(String.format("Ошибка очистки таблицы '%s': %s", table, e.getMessage()));
        }
    }

    /**
     * Загрузка данных таблицы из xml с опцией удаления перед загрузкой.
     * Xml загружается напрямую, без преобразования.
     */
    public int loadDirectXmlTableOptionDelete(final File file, final String idXml, final String table,
                                              long colsNum,
                                              Set<String> cols, final boolean append, String fieldName) {
        log.info("loadDIrectXmlTableOD, load '{}' idxml '{}' table '{}' append '{}' fieldDelete '{}'",
                file.getPath(), idXml, table, append ? "Y" : "N", fieldName);
        //проверка корневого элемента xml
        File xmlFile;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            String root = XmlUtility.getRootElementName(fileInputStream);
            if (root != null && root.equalsIgnoreCase(idXml)) {
                //ок
                xmlFile = file;
            } else {
                log.error("loadDIrectXmlTableOD Invalid Xml");
                return -1;
            }
        } catch (IOException e){
            log.error("loadDIrectXmlTableOD Invalid file", e);
            return -1;
        }
        try {
            if (!append){
                log.debug("loadDIrectXmlTableOD, delete all '{}'", table);
                jdbcTemplate.execute(getStatementDelete(table));
            }
            int rows = insertXmlTableOptionDelete(table, colsNum, cols, xmlFile, fieldName, getStatementDelete(table, fieldName));
            log.info("loadDIrectXmlTableOD, loaded rows {}", rows);
            return rows;
        } catch (DataAccessException e){
            log.error("loadDIrectXmlTableOD", e);
            throw e;
        }
    }

    /**
     * Загрузка в таблицу из xml с удалением по значению одного поля первой строки.
     * Вставка идет пачками.
     */
    private int insertXmlTableOptionDelete(String table, long colsNum, Set<String> cols, File xmlData, String fieldName,
                                           String deleteStm){
        int count = 0;
        boolean doDelete = fieldName != null && deleteStm != null;
        //<файл таблица>
        // <item> - поля таблицы </item>
        // ....
        // </файл таблица>
        String rootTagLc = table.trim().toLowerCase();
        String rowTagLc = "item";
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> row = null;

        XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
        //защита от XXE
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        XMLStreamReader xmlReader = null;
        SimpleJdbcInsert simpleJdbcInsert = new SimpleJdbcInsert(this.jdbcTemplate)
                .withTableName(table);
        if (cols != null){
            simpleJdbcInsert.usingColumns(cols.toArray(new String[]{}));
        }
        simpleJdbcInsert.compile();
        long MAXROWS = 12000L / (cols == null ? (colsNum == 0L ? 10 : colsNum) : cols.size());
        List<String> colNames = simpleJdbcInsert.getColumnNames();
        //типы ожидаются в том же порядке, что и имена колонок
        log.debug("insertXmlTableOD, columnNames: {}", colNames);
        int[] colTypes = simpleJdbcInsert.getInsertTypes();
        Map<String, Integer> colTyp = new HashMap<>(50);
        for (int i=0; i< colNames.size(); i++){
            colTyp.put(colNames.get(i).toLowerCase(), colTypes[i]);
        }

        try (FileInputStream fis = new FileInputStream(xmlData)){
            xmlReader = factory.createXMLStreamReader(fis);
            String localName = null;
            boolean isRootFound = false;
            boolean isRootTag = false;
            boolean isRowTag = false;
            while (xmlReader.hasNext()) {
                xmlReader.next();
                if (xmlReader.isStartElement() || xmlReader.isEndElement()){
                    localName = xmlReader.getLocalName().toLowerCase();
                    isRootTag = rootTagLc.equals(localName);
                    isRootFound |= isRootTag;
                    isRowTag = rowTagLc.equals(localName);
                }
                if (!isRootFound) {
                    //теги до корневого пропускаются
                    continue;
                }
                if (xmlReader.isStartElement()) {
                    //открываю строку таблицы
                    if (isRowTag){ // подразумевается, что row под root
                        row = new HashMap<>();
                    }
                    //колонки уровнем ниже
                    //они могут быть не по порядку, а при отсутствии данных тега в строке может не быть
                    if ( !isRootTag && !isRowTag && (cols == null || cols.contains(localName.toUpperCase()))){
                        Object objValue = getColumnValue(localName, xmlReader.getElementText(), colTyp);
                        row.put(localName, objValue);
                    }
                }
                if (xmlReader.isEndElement()){
                    if (isRowTag){
                        data.add(row);
                        //удалить записи по значению поля
                        if (doDelete){
                            //первое значение
                            log.debug("insertXmlTableOD delete by '{}'", fieldName);
                            if (row != null && row.containsKey(fieldName.toLowerCase())) {
                                Object value = row.get(fieldName.toLowerCase());
                                int rows = jdbcTemplate.update(deleteStm, value);
                                log.debug("insertXmlTableOD deleted rows'{}'", rows);
                                if (value instanceof Date){
                                    curDate = (Date) value;
                                    log.trace("insertXmlTableOD Curr Date: {}", DateUtil.fromDate(curDate));
                                }
                            }
                            doDelete = false;
                        }
                        //грузим пачками
                        if (data.size() > MAXROWS){
                            count += simpleJdbcInsert.executeBatch(SqlParameterSourceUtils.createBatch(data)).length;
                            log.trace("insertXmlTableOD inserting '{}' rows", data.size());
                            data.clear();
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            log.error("File not found '{}'", xmlData.getName());
            return -1;
        } catch (IOException e) {
            log.error("File error '{}'", xmlData.getName(), e);
            return -1;
        } catch (XMLStreamException e) {
            log.error("Error Xml transformation", e);
            return -1;
        } finally {
            if (xmlReader != null){
                try {
                    xmlReader.close();
                } catch (XMLStreamException e) {}
            }
        }

        if (!data.isEmpty()){
            count += simpleJdbcInsert.executeBatch(SqlParameterSourceUtils.createBatch(data)).length;
            log.trace("insertXmlTableOD inserting '{}' rows", data.size());
        }
        log.debug("insertXmlTableOD '{}', rows '{}'", table, count);

        return count;
    }

    /**
     * Приведение текстового значения из xml к типу колонки таблицы
     */
    private Object getColumnValue(String colName, String value, Map<String, Integer> colTyp){
        if (!colTyp.containsKey(colName)){
            return value;
        }
        switch (colTyp.get(colName)){
            case Types.DECIMAL:
            case Types.NUMERIC:
                return value == null || value.trim().isEmpty() ? null : new BigDecimal(value);
            case Types.DATE:
            case Types.TIMESTAMP:
                return DateUtil.toDate(value);
            case Types.VARCHAR:
            default:
                return value;
        }
    }

    /**
     * Загрузка таблицы из DBF с опцией удаления.
     * Если не append - предварительно удаляются все данные таблицы.
     * @param tmplName не используется
     */
    public int loadTableOptionDelete(final File file, final String table,
                                     String tmplName, Set<String> cols, final boolean append, String fieldName){
        log.info("loadTableOD, load '{}' append '{}' fieldDelete '{}'", file.getPath(), append ? "Y" : "N", fieldName);
        try (InputStream input = new FileInputStream(file);
             DBFReader reader = new DBFReader(input, Charset.forName("CP866"))) {
            reader.setTrimRightSpaces(true);
            //Запрос на удаление данных {имя таблицы}
            //Выполнить запрос на удаление
            if (!append){
                log.debug("loadTableOD, delete all '{}'", table);
                jdbcTemplate.execute(getStatementDelete(table));
            }
            //Вставка данных
            int rows;
            if (append){
                log.debug("loadTableOD, insert table od '{}' cols/rows {}({})/{}", table, reader.getFieldCount(),
                        cols == null ? 0 : cols.size(), reader.getRecordCount());
                rows = insertTableOptionDeleteSI(table, cols, reader, fieldName, getStatementDelete(table, fieldName));
            } else {
                log.debug("loadTableOD, insert table '{}' cols/rows {}({})/{}", table, reader.getFieldCount(),
                        cols == null ? 0 : cols.size(), reader.getRecordCount());
                rows = insertTableOptionDeleteSI(table, cols, reader, null, null);
            }
            log.info("loadTableOD, loaded rows {}", rows);
            return rows;
        } catch (Exception e){
            log.error("loadTableOD", e);
            return -1;
        }
    }

    /**
     * Вставляет в БД данные DBF с опцией удаления данных по значению поля первой строки
     */
    private int insertTableOptionDeleteSI(String table, Set<String> cols, DBFReader reader, String fieldName, String deleteStm){
        int count = 0;
        int readed = 0;
        boolean doDelete = fieldName != null && deleteStm != null;
        boolean hasDeltaRownum = false;
        DBFRow row =reader.nextRow();
        int fieldCnt = reader.getFieldCount();
        long MAXROWS = 12000L / (cols == null ? fieldCnt : cols.size());

        //По запросу {имя таблицы}, {список полей - может быть null} строим массив для вставки (*rowvalues)
        //Добавляем в массив
        SimpleJdbcInsert simpleJdbcInsert = new SimpleJdbcInsert(this.jdbcTemplate)
                .withTableName(table);
        if (cols != null){
            simpleJdbcInsert.usingColumns(cols.toArray(new String[0]));
            hasDeltaRownum = cols.contains(VC_DELTA_ROWNUM);
        }
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> rowvalues = null;
        //читаются все записи дбф
        while (row !=null){
            readed++;
            if (row.isDeleted()){
                //ничего не делаем
            } else {
                rowvalues = new HashMap<>();
                //читаем н-колонок дбф
                for (int i=0; i<fieldCnt; i++) {
                    DBFField field = reader.getField(i);
                    //вставляем только из известных, прочитанных дбф типов
                    if (!mapTypeH2.containsKey(field.getType())){
                        continue;
                    }
                    //если по списку - то только по нему. Иначе любую
                    if (cols == null || cols.contains(field.getName().toUpperCase())){
                        Object value = row.getObject(i);
                        //удалить символы 0x00
                        if (value instanceof String){
                            if (value.toString().isEmpty()){
                                //пустая строка -> null
                                value = null;
                            } else {
                                value = ((String) value).replace("\u0000", "");
                            }
                        }
                        rowvalues.put(field.getName(), value);
                    }
                }
                //добавить номер строки
                if (hasDeltaRownum) {
                    rowvalues.put(VC_DELTA_ROWNUM, String.valueOf(readed));
                }
                //сохранить строку в пачку
                data.add(rowvalues);
                //удаление только по первой строке
                if (doDelete){
                    log.debug("insertTableOD '{}', delete by '{}'", table, fieldName);
                    if (rowvalues.containsKey(fieldName)) {
                        int rows = jdbcTemplate.update(deleteStm, rowvalues.get(fieldName));
                        log.debug("insertTableOD '{}', deleted rows '{}' {}={}", table, rows, fieldName, rowvalues.get(fieldName));
                    }
                    doDelete = false;
                }
                //первые строки в лог
                if (readed <= 10){
                    log.trace("{} ROW({})={}", table, readed, rowvalues);
                }
                //грузим пачками
                if (data.size() > MAXROWS){
                    count += simpleJdbcInsert.executeBatch(SqlParameterSourceUtils.createBatch(data)).length;
                    log.trace("insertTableOD '{}', inserted rows '{}'", table, data.size());
                    data.clear();
                }
            }
            row =reader.nextRow();
        }

        if (!data.isEmpty()){
            count += simpleJdbcInsert.executeBatch(SqlParameterSourceUtils.createBatch(data)).length;
            log.trace("insertTableOD '{}', inserted rows '{}'", table, data.size());
        }
        log.debug("insertTableOD '{}', rows '{}/{}'", table, readed, count);

        return count;
    }

    /**
     * Чтение структуры дбф
     */
    public List<DbfField> getDbfStruct(File dbfFile) throws NsiInvalidStructException {
        List<DbfField> dbfStruct = new ArrayList<>();
        DbfField dbfField;

        try (InputStream input = new FileInputStream(dbfFile);
             DBFReader reader = new DBFReader(input, Charset.forName("CP866"))) {
            for (int i = 0; i < reader.getFieldCount(); i++) {
                dbfField = new DbfField();
                DBFField field = reader.getField(i);
                dbfField.setName(field.getName());
                dbfField.setTypeCode(field.getType().getCharCode());
                dbfField.setTypeName(mapTypeH2.get(field.getType()));
                dbfField.setLen(field.getLength());
                switch (field.getType()) {
                    case NUMERIC:
                    case FLOATING_POINT:
                    case CURRENCY:
                        dbfField.setDecCount(field.getDecimalCount());
                }
                dbfStruct.add(dbfField);
            }
        } catch (IOException e){
            log.error("getDbfStruct dbf read error: {}", e.getMessage());
            throw new NsiInvalidStructException(String.format("Ошибка доступа или некорректная структура DBF-файла '%s'", dbfFile.getName()));
        }

        return dbfStruct;
    }

    /**
     * виртуальные колонки, значения которых не читаются из файла
     */
    public Set<String> getVirtualCols() {
        return virtualCols;
    }

    public Date getCurDate()
    {
        return curDate;
    }

    private String getStatementDelete(String table){
        return "DELETE FROM " + table;
    }

    private String getStatementDelete(String table, String field){
        return "DELETE FROM " + table + " WHERE " + field + "=?";
    }

    public void setJdbcTemplate(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setDbType(final DbType dbType) {
        this.dbType = dbType;
    }

    public static Set<String> getTypesWithLen() {
        return typesWithLen;
    }

    public static Map<String, Set<String>> getMapDbfToDb() {
        return mapDbfToDb;
    }

}
