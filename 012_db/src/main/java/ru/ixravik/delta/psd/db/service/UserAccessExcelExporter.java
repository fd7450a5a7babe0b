/*
 * Builds an XLSX workbook with one sheet, Users, where each row is a form and each column after
 * the first is a user, and streams it into an HTTP response. export runs the steps in order: the
 * header step creates the sheet that the data step fills, then the workbook is written and closed.
 * Header names come from the first form only, so cells line up with them only when every form
 * lists the same users in the same order.
 */
package ru.ixravik.delta.psd.db.service;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.delta.psd.db.model.FormAccess;
import ru.ixravik.delta.psd.db.model.FormAccessInfo;

/**
 *
 * Класс для экспорта в Excel прав доступа на формы
 *
 */
@Slf4j
public class UserAccessExcelExporter {
    private XSSFWorkbook workbook;
    private XSSFSheet sheet;

    private List<FormAccessInfo> formAccessInfoList;
    /**
     * Access codes 0 to 2 are looked up from getAccess, and entry 3 labels the send flag.
     */
    private static final Map<Integer,String> accessMap = new HashMap<>();
    static {
        accessMap.put(0,"Нет доступа");
        accessMap.put(1,"Просмотр");
        accessMap.put(2,"Редактирование");
        accessMap.put(3,"Отправка");
    }

    public UserAccessExcelExporter(List<FormAccessInfo> formAccessInfoList) {
        this.formAccessInfoList = formAccessInfoList;
        workbook = new XSSFWorkbook();
    }

    private void writeHeaderLine() {
        // шапка: 1-ым идёт "Форма/Пользователь", далее пользователи по порядку
        sheet = workbook.createSheet("Users");

        Row row = sheet.createRow(0);

        CellStyle style = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setBold(true);
        font.setFontHeight(14);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);

        int columnCount = 0;
        createCell(row, columnCount++, "Форма/Пользователь", style);

        log.debug("Экспорт в Excel. formAccessInfoList.size {}", formAccessInfoList.size());

        // берём первую форму, чтобы получить список пользователей
        for (FormAccessInfo form : formAccessInfoList) {
            for(FormAccess formAccess : form.getFormAccess()) {
                createCell(row, columnCount++, formAccess.getUserName(), style);
            }
            break;
        }
    }

    private void createCell(Row row, int columnCount, String value, CellStyle style) {
        // POI widths count 1/256 of a character, so 15*512 is about 30 characters for the form
        // column and 16*512 about 32 for user columns.
        if (columnCount == 0)
            sheet.setColumnWidth(columnCount, 15*512);
        else
            sheet.setColumnWidth(columnCount, 16*512);

        Cell cell = row.createCell(columnCount);
        cell.setCellValue(value);
        cell.setCellStyle(style);
    }

    private void writeDataLines() {
        int rowCount = 1;

        CellStyle style = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setFontHeight(14);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);

        CellStyle style1 = workbook.createCellStyle();
        XSSFFont font1 = workbook.createFont();
        font1.setBold(true);
        font1.setFontHeight(14);
        style1.setFont(font1);

        for (FormAccessInfo form : formAccessInfoList) {
            Row row = sheet.createRow(rowCount++);
            int columnCount = 0;
            createCell(row, columnCount++, form.getFormOkud()+" ("+form.getFormName()+")", style1);

            for(FormAccess formAccess : form.getFormAccess()) {
                // Access 0 with send 1 shows only the send label; otherwise send 1 appends " + "
                // and the send label, e.g. access 1 with send 1 shows the labels for 1 and 3
                // joined.
                if (formAccess.getAccess() == 0 && formAccess.getSend() == 1)
                    createCell(row, columnCount++, accessMap.get(3), style);
                else
                    createCell(row, columnCount++, accessMap.get(formAccess.getAccess())
                            + (formAccess.getSend()==1?" + "+accessMap.get(3):""), style);
            }
        }
    }

    public void export(HttpServletResponse response) throws IOException {
        long start = System.currentTimeMillis();
        writeHeaderLine();
        writeDataLines();

        long finish = System.currentTimeMillis();
        // Elapsed milliseconds become nanoseconds so they format as a time of day: 1234 ms shows
        // as 00:00:01.234.
        log.info("Экспорт в Excel. Время обработки данных: {}", LocalTime.ofNanoOfDay((finish-start) * (long) 1e6).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")));

        ServletOutputStream outputStream = response.getOutputStream();
        workbook.write(outputStream);
        workbook.close();

        outputStream.close();
    }
}
