/*
 * Collects XSD validation errors as small JSON records of line, position and message in a ListFC
 * built over the temp directory, then serves them in three ways: getFilePart pages the raw records
 * as a JSON array, getResult summarizes them with the namespace, OKUD, ids and XML line count, and
 * getFile renders them into a Windows-1251 text report grouped by source line. The single
 * JsonStringBuilder is shared by add, getFilePart and getResult, and each of them clears it before
 * use. close clears the records and deletes any report that was written.
 */
package ru.ixravik.delta.core.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import lombok.Setter;
import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.ListFC;
import ru.ixravik.delta.base.SysUtils;

/**
 * Список ошибок проверки XSD:
 *  add -- добавление ошибки в массив JSON
 *  getResult -- сформировать XSD-Result
 *  isError -- проверка наличия ошибок
 *  getFile -- выходной TXT-файл для сохранения на клиенте
 *  getFileId -- идентификатор файла. формируется при создании объекта
 *  getFilePart -- часть ошибочных данных
 *  close -- очистка данных с удалением файла
 */
public class FileInfoPageXsd implements FileInfoPage {

    private final String fileId;
    private final JsonStringBuilder json = new JsonStringBuilder();
    private final File tempPath;
    private final ListFC listFC;
    private final String xmlns, okud, xmlFileId;
    private int xmlLines;
    private File file;
    private BiFunction<String, String, String> callbackHeader;
    private Supplier<String> callbackFileName;
    private String fileName;

    public FileInfoPageXsd(String fileId, File tempPath, String xmlns, String okud, String xmlFileId){
        // A null id is replaced by a random UUID, so getFileId and the default report name are
        // never null.
        this.fileId = fileId!=null?fileId:UUID.randomUUID().toString();
        this.tempPath = tempPath;
        this.listFC = new ListFC(tempPath);
        this.xmlns = xmlns;
        this.okud = okud;
        // The same rule holds for xmlFileId, which getResult reports under the key "fileId".
        this.xmlFileId  = xmlFileId!=null?xmlFileId:UUID.randomUUID().toString();
    }
    public FileInfoPageXsd(File tempPath, String xmlns, String okud, String xmlFileId){
        this(null, tempPath, xmlns, okud, xmlFileId);
    }
    public FileInfoPageXsd(File tempPath, String xmlns, String okud){
        this(tempPath, xmlns, okud, null);
    }
    /**
     * Формирование TXT-файла со списком ошибок, сгруппированных по строкам
     */
    @Override
    public File getFile() throws IOException {
        // The report is written again on every call, into tempPath under getFileName(), and
        // encoded as Windows-1251.
        file = null;
        if (file==null)
        try(OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file = new File(tempPath, getFileName())), SysUtils.csWindows1251)){
            if (callbackHeader!=null)
                osw.write(callbackHeader.apply(okud, xmlns));
            osw.write(String.format("Ошибок (%d)", listFC.size()));

            ObjectMapper mapper = new ObjectMapper();
            // line starts at -1 so the first record opens a group, and counts holds how many
            // records the open group has.
            int line = -1, counts = 1;
            StringBuilder sb = new StringBuilder(listFC.size()*80);
            ErrorXSD errorXSD;
            for (int i = 0; i < listFC.size(); i++){
                errorXSD = mapper.readValue(listFC.get(i), ErrorXSD.class);
                if (line==errorXSD.line) counts++;
                else {
                    if (sb.length()>0) {
                        // A group is written only once the next line differs, so its header count
                        // is final when it goes out.
                        write(osw, line, counts, sb.toString());
                        sb.setLength(0);
                    }
                    line = errorXSD.line;
                    counts = 1;
                }
                sb.append("\r\n").append("- позиция ").append(errorXSD.pos).append(": ").append(errorXSD.value);
            }
            // Flushes the last group, which the loop itself never writes.
            if (sb.length()>0) write(osw, line, counts, sb.toString());
        }
        return file;
    }

    @Override
    public String getFileName() {
        // The name is fixed on the first call, so the callback must be set before then; a null
        // from the callback falls back to fileId plus ".txt".
        if (fileName==null) {
            if (callbackFileName != null) fileName = callbackFileName.get();
            if (fileName == null) fileName = fileId+".txt";
        }
        return fileName;
    }

    @Override
    public String getFilePart(int ibegin, int quantity) throws IOException {
        check(ibegin, quantity);
        // ibegin comes in 1-based, and check has already validated both arguments.
        ibegin--; // сдвиг; индексация с 0
        // The end is clamped to the list size: with 10 records, ibegin 9 and quantity 5 read
        // indexes 8 and 9 only.
        int iend = Math.min(ibegin+quantity, listFC.size());
        json.clear().beginArray();
        for (int iElem = ibegin; iElem < iend; iElem++)
            json.append_element(listFC.get(iElem));
        return json.endArray().toString();
    }

    @Override
    public ContentType getContentType() {
        return ContentType.APPLICATION_JSON;
    }

    @Override
    public void close() {
        json.clear();
        listFC.clear();
        // Deletes only the report made by getFile.
        if (file!=null) file.delete();
    }

    /**
     * Jackson reads each stored record into this type in getFile; the Lombok setters let the
     * mapper fill the package-visible fields.
     */
    public static class ErrorXSD {
        @Setter int line, pos;
        @Setter String value;
    }

    /**
     * Добавить информацию об ошибке
     */
    public boolean add(int line, int pos, String value){
        // Each error is stored as one JSON object string, and the caller gets back whatever
        // ListFC.add returns.
        return listFC.add(
                json.clear().begin().append("line", line).append("pos", pos).append("value", value).end().toString()
        );
    }

    /**
     * true -- ошибки есть
     */
    public boolean isError(){ return  listFC.size()>0;}

    /**
     * JSON на основе приватных членов, наполняемых ранее
     */
    public String getResult(){
        // With no records the summary is the empty string, not an empty object.
        if (listFC.size()==0) return "";
        // lines stays 0 unless setXmlLines was called before this.
        json.clear().begin()
                .append("xmlns", xmlns)
                .append("okud", okud)
                .append("id", fileId)
                .append("size", listFC.size())
                .append("fileId", xmlFileId)
                .append("lines", xmlLines)
                .end();
        return json.toString();
    }

    private static void write(OutputStreamWriter osw, int line, int counts, String st) throws IOException {
        // Each group opens with a blank line, the source line number and the group size; st
        // already begins with its own line break.
        osw.write(String.format("\r\n\r\nСтрока %d (%d)", line, counts));
        osw.write(st);
    }
    @Override
    public String getFileId() {
        return fileId;
    }
    public String getXmlFileId(){ return xmlFileId;}

    public void setXmlLines(final int xmlLines) {
        this.xmlLines = xmlLines;
    }

    /**
     * The callback receives okud and xmlns, and its text is written ahead of the error count.
     */
    void setCallbackHeader(final BiFunction<String, String, String> callbackHeader) {
        this.callbackHeader = callbackHeader;
    }

    void setCallbackFileName(final Supplier<String> callbackFileName) {
        this.callbackFileName = callbackFileName;
    }
}
