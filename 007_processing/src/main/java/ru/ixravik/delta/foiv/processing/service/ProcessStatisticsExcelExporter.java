/*
 * Builds an XLSX workbook from a list of statistics rows and streams it into an HTTP response. The
 * constructor stores the list and creates an empty workbook. Export then writes a header row from
 * the ColumnName constants and one data row per list entry, logs how long that took, and writes
 * and closes both the workbook and the response stream. The sheet field is set only by the header
 * step, so header writing has to come before data writing. Because the workbook is closed at the
 * end, each instance serves one export.
 */
package ru.ixravik.delta.foiv.processing.service;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.foiv.processing.model.StatisticsInfo;

public class ProcessStatisticsExcelExporter {

    private static final Logger log = LoggerFactory.getLogger(ProcessStatisticsExcelExporter.class);

    private XSSFWorkbook workbook;
    private XSSFSheet sheet;
    private List<StatisticsInfo> statisticsInfoList;

    /**
     * Pattern for DurationFormatUtils in the export log, giving hours, minutes, seconds and
     * milliseconds; the true flag passed in export asks for zero padding.
     */
    private static final String TIME_FORMAT = "HH:mm:ss.SSS";

    /**
     * Header captions in column order. The declaration order here must match the order of the
     * createCell calls in writeDataLines, otherwise captions sit over the wrong values.
     */
    private enum ColumnName {
        ITV("  ИТВ  "),
        BRANCH_ID("ИД филиала"),
        TOTAL("Всего поступило"),
        PROCESSED("Всего обработано"),
        WRONG("Всего ошибочных"),
        TOTAL_IN("Всего входящих"),
        PROCESSED_IN("Обработано входящих"),
        WRONG_IN("Ошибочные входящие"),
        TOTAL_OUT("Всего исходящих"),
        PROCESSED_OUT("Обработано исходящих"),
        WRONG_OUT("Ошибочные исходящие");
        private String name;
        ColumnName(String name) {
            this.name = name;
        }
        String getName() {
            return name;
        }
    }

    public ProcessStatisticsExcelExporter(List<StatisticsInfo> statisticsInfoList) {
        this.statisticsInfoList = statisticsInfoList;
        workbook = new XSSFWorkbook();
    }

    private void writeHeaderLine() {
        // Creates the sheet and assigns the shared field that createCell and writeDataLines rely
        // on.
        sheet = workbook.createSheet("Statistics");

        Row row = sheet.createRow(0);

        CellStyle style = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setFontHeight(12);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);

        int columnCount = 0;
        for (ColumnName name : ColumnName.values()) {
            createCell(row, columnCount++, name.getName(), style);
        }
    }

    /**
     * Writes one string cell at the given column index of the row and applies the shared style.
     */
    private void createCell(Row row, int columnCount, String value, CellStyle style) {
        sheet.autoSizeColumn(columnCount);
        Cell cell = row.createCell(columnCount);
        cell.setCellValue(value);
        cell.setCellStyle(style);
    }

    private void writeDataLines() {
        // Row 0 holds the header, so data starts at row 1.
        int rowCount = 1;

        CellStyle style = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setFontHeight(12);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);

        for (StatisticsInfo data : statisticsInfoList) {
            Row row = sheet.createRow(rowCount++);
            int columnCount = 0;
            createCell(row, columnCount++, data.getItvId(), style);
            createCell(row, columnCount++, data.getStrId(), style);
            // Counts are stored as text via toString, so the cells hold strings rather than
            // numbers.
            createCell(row, columnCount++, data.getTotalCount().toString(), style);
            createCell(row, columnCount++, data.getProcessedCount().toString(), style);
            createCell(row, columnCount++, data.getWrongCount().toString(), style);
            createCell(row, columnCount++, data.getTotalCountIn().toString(), style);
            createCell(row, columnCount++, data.getProcessedCountIn().toString(), style);
            createCell(row, columnCount++, data.getWrongCountIn().toString(), style);
            createCell(row, columnCount++, data.getTotalCountOut().toString(), style);
            createCell(row, columnCount++, data.getProcessedCountOut().toString(), style);
            createCell(row, columnCount++, data.getWrongCountOut().toString(), style);
        }
    }

    public void export(HttpServletResponse response) throws IOException {

        // The measured interval covers only filling the sheet, not writing the bytes to the
        // response.
        Instant start = Instant.now();

        writeHeaderLine();
        writeDataLines();

        Duration duration = Duration.between(start, Instant.now());
        log.info("Экспорт в Excel. Время обработки данных: {}", DurationFormatUtils.formatDuration(duration.toMillis(),
                TIME_FORMAT, true));

        // After the workbook is written it is closed, so this exporter cannot write again; the
        // servlet stream is closed explicitly as well.
        ServletOutputStream outputStream = response.getOutputStream();
        workbook.write(outputStream);
        workbook.close();

        outputStream.close();
    }

}
