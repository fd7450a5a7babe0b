/*
 * Classifies a file on disk by its leading bytes and, for the two Office container kinds, by which
 * Apache POI reader accepts it. An OLE2 file is opened as a legacy workbook and reported as XLS,
 * unless POI rejects it as a Word document, which gives DOC. An OOXML file is opened as a workbook
 * (XLSX) and, if that throws anything, as a Word document (DOCX). With union set, the spreadsheet
 * results collapse to EXCEL and the word-processor results to WORD. Any other kind returns the
 * name of the FileMagic constant.
 */
package ru.ixravik.delta.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Тип файла взято отсюда {@link org.apache.poi.poifs.filesystem.FileMagic}
 */
class FileType {
    private static final String EXCEL = "EXCEL";
    private static final String WORD = "WORD";

    static String get(String fileName, boolean union) throws IOException {
        File file = new File(fileName);
        FileMagic fileMagic = FileMagic.valueOf(file);
        if (FileMagic.OLE2.equals(fileMagic)) {
            try (InputStream inputStream = new FileInputStream(file)) {
                Workbook workbook = new HSSFWorkbook(inputStream);
                final String result = union ? EXCEL : "XLS";
                workbook.close();
                return result;
            } catch (IllegalArgumentException e) {
                // Only this exact POI message counts as a Word file; any other
                // IllegalArgumentException is rethrown.
                if (e.getMessage().equals("The document is really a DOC file")) {
                    return union ? WORD : "DOC";
                }
                throw e;
            }
        } else if (FileMagic.OOXML.equals(fileMagic)) {
            try {
                try (InputStream inputStream = new FileInputStream(file)) {
                    Workbook workbook = new XSSFWorkbook(inputStream);
                    final String result = union ? EXCEL : "XLSX";
                    workbook.close();
                    return result;
                }
            } catch (Exception e) {
                // If the Word reader also fails, its exception propagates to the caller.
                try (InputStream inputStream = new FileInputStream(file)) {
                    XWPFDocument document = new XWPFDocument(inputStream);
                    final String result = union ? WORD : "DOCX";
                    document.close();
                    return result;
                }
            }
        } else {
            return fileMagic.toString();
        }
    }
}
