package ru.ixravik.delta.core;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.AttributedString;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ddf.EscherComplexProperty;
import org.apache.poi.ddf.EscherOptRecord;
import org.apache.poi.ddf.EscherProperty;
import org.apache.poi.ddf.EscherPropertyTypes;
import org.apache.poi.hssf.usermodel.HSSFChildAnchor;
import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFShapeGroup;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFTextbox;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaRenderingWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.SharedFormula;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtg;
import org.apache.poi.ss.usermodel.BorderFormatting;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.ConditionType;
import org.apache.poi.ss.usermodel.ConditionalFormatting;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontFormatting;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.StringUtil;
import org.apache.poi.util.TempFile;
import org.apache.poi.util.TempFileCreationStrategy;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.FileIO;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.data.MapSK;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.utils.StringUtils;
import ru.ixravik.delta.exception.CancelByUserException;
import ru.ixravik.delta.exception.StopException;

/**
 * Функции для работы с Excel
 */
class PsdXlsFuncs {
    private static final Logger log = LoggerFactory.getLogger(PsdXlsFuncs.class);
    private static final boolean debug = SysUtils.getenv("DELTA_CORE_XLS_DEBUG");
    private static final boolean debug_ConditionalFormatting = SysUtils.getenv("DELTA_CORE_XLS_DEBUG_CF");
    private static final String VAR_FILENAME = "$ExOpenFile$";
    private static final Map<Long, File> TEMPORARY_PATHS = new HashMap<>();
    private static final String EMPTY = "";

    static {
        TempFile.setTempFileCreationStrategy(new TempFileCreationStrategy() {
            @Override
            public File createTempFile(final String prefix, final String suffix) throws IOException {
                return File.createTempFile(prefix, suffix, TEMPORARY_PATHS.get(Thread.currentThread().getId()));
            }

            @Override
            public File createTempDirectory(final String prefix) throws IOException {
                return Files.createTempDirectory(Paths.get(TEMPORARY_PATHS.get(Thread.currentThread().getId()).getPath()), prefix).toFile();
            }
        });
    }

    private final PsdFuncHelper psdFuncHelper;
    /**
     * Текущая книга для работы
     */
    private File file;
    private boolean isXLSX;
    private POIFSFileSystem poiFS;
    private InputStream inputStream;
    private Workbook workbook;
    private Sheet currentSheet;
    private int currentSheetIndex;
    private FormulaParsingWorkbook formulaParsingWorkbook;
    private SharedFormula sharedFormula;
    private int ssvMaxTextLength;
    private int ssvLastColumnIndex;
    private CreationHelper createHelper;
    private List<? extends NameRefs> exCopySheet_allNames;
    private Map<String, List<? extends NameRefs>> exCopySheet_NameExtra;
    private static final String EX_MAKE_RANGE_ERROR_MESSAGE = "Требуется не менее 5 входных параметров: ";
    private SXSSFWorkbook workbookSAX;
    private SXSSFSheet currentSheetSAX;
    private Map<Short, CellStyle> cellStyleSAX;
    private Map<String, RowTemplate> exSetRowSAX_cacheTemplate = new HashMap<>();

    protected PsdXlsFuncs(final PsdFuncHelper psdFuncHelper) {
        this.psdFuncHelper = psdFuncHelper;
    }

    public String doFunc(final CoreFunc funcName,
                         final List<String> pars
    ) {
        if (debug && !MainLogic.isDebug())
            log.debug("doFunc: funcName={}; pars={}", funcName, String.join(";", pars));

        try {
            switch (funcName) {
                case EXOPEN:
                    return exOpen(pars.get(0), false);
                case EXOPENTMP:
                    return exOpen(pars.get(0), true);
            }

            if (workbook == null) throw new StopException("файл Excel не открыт");

            switch (funcName) {
                case EXCELLSMERGE:
                    return exCellsMerge(pars);
                case EXCLOSE:
                    return exClose();
                case EXCOPYREGION:
                    return exCopyRegion(pars);
                case EXCOPYSHEET:
                    return exCopySheet(pars);
                case EXDELCELLSNAME:
                    return exDelCellsName();
                case EXDELROW:
                    return exDelRow(pars.get(0));
                case EXDELSHEET:
                    return exDelSheet(pars.get(0));
                case EXGETCOLUMN:
                    return exGetColumn(pars.get(0));
                case EXGETROW:
                    return exGetRow(pars.get(0));
                case EXMAKEARRAY:
                    return exMakeArray(pars);
                case EXMAKECOLUMN:
                    return exMakeColumn(pars.get(0));
                case EXMAKERANGE:
                    return exMakeRange(pars);
                case EXMAKEROW:
                    return exMakeRow(pars);
                case EXMAKEROWS:
                    return exMakeRows(pars);
                case EXSETCELLS:
                    return exSetCells(pars);
                case EXSETCELLSCOLOR:
                    return exSetCellsColor(pars);
                case EXSETCELLSCOM:
                    return exSetCellsCom(pars);
                case EXSETRANGE:
                    return exSetRange(pars);
                case EXSETROW:
                    return exSetRow(pars);
                case EXSETROWSAX:
                    return exSetRowSAX(pars, true);
                case EXSETROWSAX2:
                    return exSetRowSAX(pars, false);
                case EXCOPYREGIONSAX:
                    return exCopyRegionSAX(pars);
                case EXCREATESHEETSAX:
                    return exCreateSheetSAX(pars);
                case EXSETCOLSIZE:
                    return exSetColSize(pars);
                case EXSETDIRECT:
                    return exSetDirect(pars.get(0));
                case EXSETNAMEROW:
                    return exSetNameRow(pars);
                case EXSETPAGEHEADER:
                    return exSetPageHeader(pars);
                case EXSETSHAPES:
                    return exSetShapes(pars);
                case EXSETSHEET:
                    return exSetSheet(pars.get(0));
                case EXSETSHEETNAME:
                    return exSetSheetName(pars);
                case EXSETTITLE:
                    return exSetTitle(pars);
                case LOADEXCEL:
                    return exLoadExcel(pars);
            }

            throw new IllegalArgumentException("XLS-функция '" + funcName + "' не реализована");
        } catch (CancelByUserException cancel) {
            throw cancel;
        } catch (StopException stop) {
            throw stop;
        } catch (OutOfMemoryError outOfMemoryError) {
            throw new StopException(outOfMemoryError);
        } catch (Throwable e) {
            log.error(StackTrace.getPrintStackTrace(e, getClass()));
            return EMPTY;
        }
    }

    private String exOpen(final String fileName, boolean temporary) {
        String fileExt = SysUtils.getExtension(fileName).toLowerCase();
        if (!fileExt.isEmpty()
                && !fileExt.endsWith("xls")
                && !(isXLSX = fileExt.endsWith("xlsx"))
        )
            throw new StopException("файл c таким расширением не поддерживается: " + fileName);

        File exFile;
        String altFilePath = temporary ? "" : psdFuncHelper.zGetVar("$ExFilePath$");
        if (!altFilePath.isEmpty()) {
            exFile = new File(SysUtils.getCrossPlatformFileName(altFilePath));
        } else {
            File formFile = new File(Config.getFormsListPath(), fileName.toLowerCase());
            if (!formFile.exists()) {
                throw new StopException("Не найден файл шаблона: " + formFile.getAbsolutePath());
            }

            try {
                exFile = temporary
                        ? File.createTempFile("", fileExt, psdFuncHelper.getTempPath())
                        : new File(psdFuncHelper.getTempPath(), fileName);
                Files.copy(formFile.toPath(), exFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new StopException(e);
            }
        }

        openFile(exFile);
        psdFuncHelper.zSetVar(VAR_FILENAME, exFile.getAbsolutePath());
        return EMPTY;
    }

    private void openFile(final File exFile) {
        file = exFile;

        try {
            switch (FileMagic.valueOf(file)) {
                case OLE2:
                    workbook = new HSSFWorkbook(poiFS = new POIFSFileSystem(file, false));
                    break;
                case OOXML:
                    workbook = new XSSFWorkbook(inputStream = new FileInputStream(file));
                    break;
                default:
                    throw new StopException("Неизвестный тип файла Excel");
            }

            SpreadsheetVersion spreadsheetVersion = workbook.getSpreadsheetVersion();
            ssvMaxTextLength = spreadsheetVersion.getMaxTextLength();
            ssvLastColumnIndex = spreadsheetVersion.getLastColumnIndex();

            if (workbook.getNumberOfSheets() > 0) {
                currentSheet = workbook.getSheetAt(0);
            } else {
                currentSheet = workbook.createSheet();
            }

            workbook.setActiveSheet(currentSheetIndex = 0);
            TEMPORARY_PATHS.put(Thread.currentThread().getId(), psdFuncHelper.getTempPath());
        } catch (IOException e) {
            throw new StopException(e);
        }
    }

    private String exClose() {
        try {
            closeWorkbook();

            if (currentSheetSAX != null) {
                if (!isXLSX) {
                    FileIO.deleteSilently(file);
                    file = new File(file.getPath() + "x");
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    workbookSAX.write(out);
                }

                workbookSAX.dispose();
                workbookSAX = null;
                currentSheetSAX = null;
                cellStyleSAX = null;
            }
        } catch (IOException e) {
            throw new StopException(e);
        } finally {
            TEMPORARY_PATHS.remove(Thread.currentThread().getId());
        }

        return EMPTY;
    }

    private void closeWorkbook() throws IOException {
        if (workbook != null) {
            if (currentSheetIndex != 0) workbook.setActiveSheet(0);

            workbook.setSelectedTab(0);
            workbook.setFirstVisibleTab(0);

            if (workbook instanceof HSSFWorkbook) {
                if (workbookSAX == null) {
                    HSSFWorkbook hssfWorkbook = (HSSFWorkbook) workbook;
                    if (!hssfWorkbook.isWriteProtected()) {
                        try {
                            hssfWorkbook.write();
                        } catch (IOException e) {
                            if (e.getMessage().equals("Map failed")) {
                                log.error(StackTrace.getPrintStackTrace(e));
                                throw new StopException("Достигнуто ограничение для vm.max_map_count, необходимо увеличение согласно документации");
                            }
                        }
                        if (!file.setLastModified(new Date().getTime()))
                            log.warn("Ошибка установки времени модификации файла: {}", file.getPath());
                    }
                }

                workbook.close();
                poiFS.close();
                poiFS = null;
            } else {
                File tempFile = null;
                if (workbookSAX == null) {
                    tempFile = File.createTempFile(SysUtils.getName(file), null, psdFuncHelper.getTempPath());
                    try (OutputStream newExcelFile = new FileOutputStream(tempFile)) {
                        workbook.write(newExcelFile);
                    }
                }
                workbook.close();
                inputStream.close();
                inputStream = null;
                if (tempFile != null)
                    Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            workbook = null;
            currentSheet = null;
            currentSheetIndex = -1;
        }
    }

    private String exCellsMerge(final List<String> pars) {
        int numMergedRegions;

        PsdCellAddress cellAddress = new PsdCellAddress(pars.get(0) + ":" + pars.get(1));
        if (cellAddress.getColumnCount() == 1 && cellAddress.getRowCount() == 1) return "0";

        CellRangeAddress targetRangeAddress = cellAddress.getCellRangeAddress();
        Sheet sheet = cellAddress.getSheet();

        if ((numMergedRegions = sheet.getNumMergedRegions()) != 0) {
            int firstRow = targetRangeAddress.getFirstRow();
            int lastRow = targetRangeAddress.getLastRow();
            int firstColumn = targetRangeAddress.getFirstColumn();
            int lastColumn = targetRangeAddress.getLastColumn();
            boolean bNewTargetRangeAddress = false;

            do {
                boolean bIntersect = false;

                while (numMergedRegions-- != 0) {
                    CellRangeAddress mergedRangeAddress = sheet.getMergedRegion(numMergedRegions);

                    if (mergedRangeAddress.getFirstRow() <= lastRow
                            && mergedRangeAddress.getFirstColumn() <= lastColumn
                            && firstRow <= mergedRangeAddress.getLastRow()
                            && firstColumn <= mergedRangeAddress.getLastColumn()
                    ) {
                        bIntersect = true;

                        firstRow = Math.min(firstRow, mergedRangeAddress.getFirstRow());
                        lastRow = Math.max(lastRow, mergedRangeAddress.getLastRow());
                        firstColumn = Math.min(firstColumn, mergedRangeAddress.getFirstColumn());
                        lastColumn = Math.max(lastColumn, mergedRangeAddress.getLastColumn());

                        sheet.removeMergedRegion(numMergedRegions);
                    }
                }

                if (bIntersect) {
                    bNewTargetRangeAddress = true;
                    if ((numMergedRegions = sheet.getNumMergedRegions()) != 0) continue;
                }

                if (bNewTargetRangeAddress)
                    targetRangeAddress = new CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn);
                break;
            } while (true);
        }

        sheet.addMergedRegion(targetRangeAddress);
        return "0";
    }

    private String exCopyRegion(final List<String> pars) {
        PsdCellAddress sourceAddress = new PsdCellAddress(pars.get(0));
        CellAddress targetAddress = new CellAddress(pars.get(1));

        if (targetAddress.getColumn() >= 0) {
            log.error("exCopyRegion: требуется номер строки");
            return "0";
        }

        Sheet sheet = sourceAddress.getSheet();
        int rowCount = sourceAddress.getRowCount();
        int offset;

        if ((offset = targetAddress.getRow() - sourceAddress.getFirstRow()) < rowCount) {
            log.error("exCopyRegion: смещение в пределах области недопустимо");
            return "0";
        }

        if (currentSheet.getLastRowNum() >= targetAddress.getRow()) {
            ZeroHeight zeroHeight = new ZeroHeight(sourceAddress);
            currentSheet.shiftRows(targetAddress.getRow(), currentSheet.getLastRowNum(), rowCount, true, false);
            zeroHeight.set(rowCount);
            copyConditionalFormatting(sourceAddress, rowCount);
        }

        for (int rownum = sourceAddress.getFirstRow(); rownum <= sourceAddress.getLastRow(); rownum++) {
            Row rowSource = sheet.getRow(rownum);

            if (rowSource != null) {
                Row rowTarget = currentSheet.getRow(rownum + offset);
                if (rowTarget == null) rowTarget = currentSheet.createRow(rownum + offset);

                copyRow(rowSource, rowTarget, offset);
            }
        }

        addMergedRegion(sourceAddress, currentSheet, offset);
        return String.valueOf(targetAddress.getRow() + rowCount + 1);
    }

    private String exCopySheet(final List<String> pars) {
        int sheetIndexSource = getSheetIndex(pars.get(0), true);
        String sheetNameSource = workbook.getSheetName(sheetIndexSource);

        org.apache.poi.ss.usermodel.Sheet sheet = workbook.cloneSheet(sheetIndexSource);

        String sheetNameTarget = pars.get(1);
        int sheetIndexTarget = workbook.getSheetIndex(sheet);
        workbook.setSheetName(sheetIndexTarget, sheetNameTarget);

        List<? extends NameRefs> nameExtra;
        if (exCopySheet_allNames == null) {
            exCopySheet_allNames = workbook.getAllNames().stream()
                    .filter(name -> name.getSheetIndex() == -1 && !name.isDeleted())
                    .map(NameRefs::valueOf)
                    .collect(Collectors.toList());

            exCopySheet_NameExtra = new HashMap<>();
        }

        if ((nameExtra = exCopySheet_NameExtra.get(sheetNameSource)) == null) {
            exCopySheet_NameExtra.put(sheetNameSource, nameExtra = workbook.getAllNames().stream()
                    .filter(name -> name.getSheetIndex() == sheetIndexSource
                            && !name.isDeleted()
                    )
                    .map(NameRefs::valueOf)
                    .collect(Collectors.toList())
            );
        }

        for (int sheetIndex = 0; sheetIndex < 2; sheetIndex++) {
            List<? extends NameRefs> names = sheetIndex == 0 ? nameExtra : exCopySheet_allNames;

            for (int indexName = 0; indexName < names.size(); indexName++) {
                NameRefs nameRefs = names.get(indexName);
                org.apache.poi.ss.usermodel.Name name = nameRefs.name;

                if (sheetIndex == 0 || name.getSheetName().equals(sheetNameSource)) {
                    List<String> refs = new ArrayList<>(nameRefs.cellRangeAddress.size());
                    for (int index = 0; index < nameRefs.cellRangeAddress.size(); index++) {
                        refs.add(nameRefs.cellRangeAddress.get(index).formatAsString(sheetNameTarget, true));
                    }

                    if (refs.size() != 0) {
                        org.apache.poi.ss.usermodel.Name newName = workbook.createName();
                        try {
                            newName.setSheetIndex(sheetIndexTarget);
                            newName.setRefersToFormula(refs.size() == 1 ? refs.get(0) : String.join(",", refs));
                            newName.setNameName(name.getNameName());
                        } catch (IllegalArgumentException e) {
                            log.error("exCopySheet: copy name = '{}'; ref='{}'; '{}'", name.getNameName(), refs, e.getMessage());
                            workbook.removeName(newName);
                        }
                    }
                }
            }
        }

        workbook.setActiveSheet(currentSheetIndex = sheetIndexTarget);
        currentSheet = sheet;

        return EMPTY;
    }

    private String exSetSheetName(final List<String> pars) {
        int index = getSheetIndex(pars.get(0), true);
        String oldSheetName = workbook.getSheetName(index);
        workbook.setSheetName(index, pars.get(1));
        String sheetName = workbook.getSheetName(index);

        if (exCopySheet_NameExtra != null) {
            List<? extends NameRefs> nameRefs = exCopySheet_NameExtra.get(oldSheetName);
            if (nameRefs != null) {
                exCopySheet_NameExtra.remove(oldSheetName);
                exCopySheet_NameExtra.put(sheetName, nameRefs);
            }
        }

        return EMPTY;
    }

    private String exDelCellsName() {
        List<? extends org.apache.poi.ss.usermodel.Name> names = workbook.getAllNames();
        int index = names.size();
        while (index-- > 0)
            workbook.removeName(names.get(index));

        return "0";
    }

    private String exDelRow(final String cellRef) {
        PsdCellAddress cellAddress = new PsdCellAddress(cellRef);
        Sheet sheet = cellAddress.getSheet();

        if (cellAddress.getFirstColumn() == -1 && cellAddress.getLastColumn() == -1
                || cellAddress.getFirstColumn() == 0 && cellAddress.getLastColumn() == ssvLastColumnIndex) {
            if (cellAddress.getFirstRow() <= sheet.getLastRowNum()) {
                for (int rowId = cellAddress.getLastRow(); rowId >= cellAddress.getFirstRow(); rowId--) {
                    Row row = sheet.getRow(rowId);
                    if (row != null) {
                        int index = sheet.getNumMergedRegions();

                        while (index-- > 0)
                            if (sheet.getMergedRegion(index).getFirstRow() == row.getRowNum())
                                sheet.removeMergedRegion(index);

                        sheet.removeRow(row);
                    }
                }
            }

            if (cellAddress.getFirstRow() + cellAddress.getRowCount() <= sheet.getLastRowNum()) {
                ZeroHeight zeroHeight = new ZeroHeight(cellAddress);

                sheet.shiftRows(cellAddress.getFirstRow() + cellAddress.getRowCount(), sheet.getLastRowNum(),
                        -cellAddress.getRowCount(), true, true);

                zeroHeight.set(-cellAddress.getRowCount());

                short defaultRowHeight = sheet.getDefaultRowHeight();
                for (int rowId = cellAddress.getFirstRow(); rowId <= sheet.getLastRowNum(); rowId++) {
                    Row row = sheet.getRow(rowId);
                    if (row != null) {
                        if (row.getHeight() == defaultRowHeight) row.setHeight((short) -1);
                    }
                }
            }
        } else if (cellAddress.getFirstRow() == -1 && cellAddress.getLastRow() == -1) {
            int offset = cellAddress.getColumnCount();
            int lastColumn;

            for (Row row : sheet) {
                for (int column = cellAddress.getFirstColumn(); column <= cellAddress.getLastColumn(); column++) {
                    Cell cell = row.getCell(column);
                    if (cell != null) removeCell(cell);
                }
                lastColumn = row.getLastCellNum() - 1;

                for (int column = cellAddress.getFirstColumn() + offset; column <= lastColumn; column++) {
                    Cell sourceCell = row.getCell(column);
                    if (sourceCell != null) {
                        int cellnum = column - offset;
                        Cell targetCell = row.getCell(cellnum);
                        if (targetCell == null) targetCell = row.createCell(cellnum);

                        copyCell(sourceCell, targetCell, 0, -offset);
                        removeCell(sourceCell);
                    }
                }
            }

            shiftMergedRegions(cellAddress, false);
            shiftAllNames(cellAddress, false);
        } else {
            int index = sheet.getNumMergedRegions();

            while (index-- > 0)
                if (sheet.getMergedRegion(index).intersects(cellAddress.getCellRangeAddress()))
                    sheet.removeMergedRegion(index);

            for (int rowId = cellAddress.getFirstRow(); rowId <= cellAddress.getLastRow(); rowId++) {
                Row row = sheet.getRow(rowId);
                if (row != null) {
                    for (int cellnum = cellAddress.getFirstColumn(); cellnum <= cellAddress.getLastColumn(); cellnum++) {
                        Cell cell = row.getCell(cellnum);
                        if (cell != null) {
                            removeCell(cell);
                        }
                    }
                }
            }
        }

        deleteConditionalFormatting(cellAddress);

        return String.valueOf(cellAddress.getRowCount());
    }

    private String exDelSheet(String sheetName) {
        int removeIndex = getSheetIndex(sheetName, false);

        if (removeIndex < 0 || removeIndex >= workbook.getNumberOfSheets()) return "0";
        if (workbook.getNumberOfSheets() == 1) {
            log.error("exDelSheet: книга должна содержать не менее одного видимого листа");
            return "0";
        }

        sheetName = workbook.getSheetName(removeIndex);
        if (exCopySheet_NameExtra != null)
            exCopySheet_NameExtra.remove(sheetName);

        List<? extends org.apache.poi.ss.usermodel.Name> names = workbook.getAllNames();
        for (int index = 0; index < names.size(); ) {
            org.apache.poi.ss.usermodel.Name name = names.get(index);

            if (name.getSheetIndex() == removeIndex) workbook.removeName(name);
            else index++;
        }

        workbook.removeSheetAt(removeIndex);

        boolean bNewCurrentSheetIndex = false;
        if (removeIndex < currentSheetIndex) {
            currentSheetIndex--;
            bNewCurrentSheetIndex = true;
        } else if (removeIndex == currentSheetIndex) {
            if (workbook.getNumberOfSheets() > 0) {
                if (currentSheetIndex == workbook.getNumberOfSheets()) {
                    currentSheetIndex--;
                }
                bNewCurrentSheetIndex = true;
            } else {
                log.warn("Удалены все листы из книги");
                currentSheetIndex = -1;
                currentSheet = null;
            }
        }

        if (bNewCurrentSheetIndex)
            currentSheet = workbook.getSheetAt(currentSheetIndex);

        return "1";
    }

    private String exSetShapes(final List<String> pars) {
        int i = 0;
        while (i != pars.size()) {
            String shapeName = pars.get(i++);
            String text = pars.get(i++);
            setShapeText(shapeName, text.isEmpty() || text.equals("$empty$") ? EMPTY : text);
        }

        return "0";
    }

    private String exSetSheet(String sheetName) {
        int sheetIndex = getSheetIndex(sheetName, true);

        if (currentSheetIndex != sheetIndex) {
            workbook.setActiveSheet(currentSheetIndex = sheetIndex);
            currentSheet = workbook.getSheetAt(sheetIndex);
        }

        return EMPTY;
    }

    private String exGetColumn(final String cellRef) {
        if (StringUtils.isInteger(cellRef)) {
            int col;
            if ((col = Integer.parseInt(cellRef) - 1) < 0)
                throw new IllegalArgumentException("Неверный номер столбца: " + cellRef);
            return CellReference.convertNumToColString(col);
        } else {
            PsdCellAddress cellAddress = new PsdCellAddress(cellRef);
            return CellReference.convertNumToColString(cellAddress.getFirstColumn());
        }
    }

    private String exGetRow(final String cellRef) {
        PsdCellAddress rangeAddress = new PsdCellAddress(cellRef);
        int rowIndex = rangeAddress.getFirstRow();
        return String.valueOf(rowIndex + 1);
    }

    private String exMakeArray(final List<String> pars) {
        int i;
        String strCode;
        int count = pars.size();
        int arg1 = Integer.parseInt(pars.get(0));
        StringBuilder valbuf = new StringBuilder(64);

        if (arg1 == 1) valbuf.append("~colcount=").append(count - 1).append("~;");

        for (i = 1; i < count; i++) {
            String value = pars.get(i);
            if (!value.isEmpty()) valbuf.append('~').append(i).append('=').append(value).append("~;");
        }

        strCode = String.format("%010d", arg1);

        psdFuncHelper.LoadBuf("$ExArray$", strCode, "$empty$", "$empty$", valbuf.toString());
        return EMPTY;
    }

    private String exMakeColumn(final String cellRef) {
        PsdCellAddress rangeAddress = new PsdCellAddress(cellRef);
        int templColIndex = rangeAddress.getFirstColumn();
        int newColIndex = rangeAddress.getLastColumn() + 1;
        int offset = rangeAddress.getColumnCount();
        int lastColumn = newColIndex;
        Sheet sheet = rangeAddress.getSheet();

        for (Row row : rangeAddress) {
            if (row == null) continue;

            for (int column = row.getLastCellNum() - 1; column >= newColIndex; column--) {
                Cell cell = row.getCell(column);
                if (cell != null) {
                    int cellnum = column + offset;
                    final Cell newCell = row.createCell(cellnum);
                    copyCell(cell, newCell, 0, offset);
                    removeCell(cell);
                }
            }

            for (int column = templColIndex; column < newColIndex; column++) {
                Cell cell = row.getCell(column);

                if (cell != null) {
                    Cell newCell;
                    int cellnum = column + offset;

                    if ((newCell = row.getCell(cellnum)) == null)
                        newCell = row.createCell(cellnum);

                    copyCell(cell, newCell, 0, offset);
                }
            }

            lastColumn = Math.max(lastColumn, row.getLastCellNum() - 1);
        }

        if (rangeAddress.getFirstRow() == -1) {
            for (int column = lastColumn; column > newColIndex; column--)
                sheet.setColumnWidth(column, sheet.getColumnWidth(column - 1));
            for (int column = templColIndex; column < newColIndex; column++)
                sheet.setColumnWidth(column + offset, sheet.getColumnWidth(column));
        }

        shiftMergedRegions(rangeAddress, true);
        shiftAllNames(rangeAddress, true);
        return CellReference.convertNumToColString(templColIndex);
    }

    private String exMakeRange(final List<String> pars) {
        int argCount;
        int colNum;
        String colName;

        if ((argCount = pars.size()) < 5) {
            if (debug)
                log.debug(EX_MAKE_RANGE_ERROR_MESSAGE + "{}", pars);
            throw new IllegalArgumentException(EX_MAKE_RANGE_ERROR_MESSAGE + argCount);
        }

        String appCode = pars.get(1);
        String rowSort = pars.get(2);
        List<Element> elementsSort = rowSort.isEmpty() ? null : psdFuncHelper.parseOrGet(rowSort);
        String rowFilter = pars.get(3);
        List<Element> elementsPredicat = rowFilter.isEmpty() ? null : psdFuncHelper.parseOrGet(rowFilter);

        String celRef = pars.get(0);
        PsdCellAddress rangeAddress = new PsdCellAddress(celRef);

        List<String> colNameList = pars.subList(4, argCount);
        List<RowValue> rowList = new ArrayList<>(10240);
        Consumer<Map<String, String>> consumer;

        consumer = new Consumer<Map<String, String>>() {
            @Override
            public void accept(final Map<String, String> colMap) {
                if (elementsPredicat == null
                        || psdFuncHelper.CalculateMNoWriteJDebug(elementsPredicat, colMap).equals("1")
                ) {
                    String sortValue;
                    MapSK mapSK = (MapSK) colMap;

                    if (elementsSort != null) {
                        sortValue = psdFuncHelper.CalculateMNoWriteJDebug(elementsSort, colMap) +
                                "_" + mapSK.getStrcode() + "_" + mapSK.getKeyr();
                    } else {
                        sortValue = mapSK.getStrcode() + "_" + mapSK.getKeyr();
                    }
                    rowList.add(new RowValue(colMap, sortValue));
                }
            }
        };

        psdFuncHelper.getDataModel().forEach(appCode, consumer, true);
        rowList.sort((o1, o2) -> o1.sortValue.compareTo(o2.sortValue));

        int rowCount = rowList.size();
        if (rowCount == 0) {
            log.warn("exMakeRange: list empty for app='{}'", appCode);
            return celRef;
        }

        Sheet sheet = rangeAddress.getSheet();
        ZeroHeight zeroHeight = new ZeroHeight(rangeAddress);
        sheet.shiftRows(rangeAddress.getFirstRow(), sheet.getLastRowNum() + rowCount, rowCount, true, false);
        zeroHeight.set(rowCount);
        copyConditionalFormatting(rangeAddress, rowCount);

        Row tmplRow = sheet.getRow(rangeAddress.getFirstRow() + rowCount);
        boolean cellMerged = isCellMerged(tmplRow);
        int offset = Math.max(rangeAddress.getFirstColumn(), 0);

        int newRowNum = rangeAddress.getFirstRow() - 1;
        for (RowValue rowValues : rowList) {
            newRowNum++;
            Row newRow = sheet.createRow(newRowNum);

            if (tmplRow != null)
                copyRowStyle(tmplRow, newRow);

            for (colNum = 0; colNum < colNameList.size(); colNum++) {
                if (!(colName = colNameList.get(colNum)).isEmpty()) {
                    String val = MainLogic.isMetadata(colName)
                            ? psdFuncHelper.CalculateMNoWriteJDebug(colName, rowValues.values)
                            : rowValues.getValueAt(colName);
                    if (val.length() != 0) {
                        setCellValue(newRow.getCell(offset + colNum, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK), val);
                    }
                }
            }

            adjustRowHeights(newRow, cellMerged);
            if (Thread.currentThread().isInterrupted()) throw new CancelByUserException();
        }

        return celRef;
    }

    private String exMakeRow(final List<String> pars) {
        String cellName = pars.get(0);
        PsdCellAddress cellAddress = new PsdCellAddress(cellName);
        Sheet sheet = cellAddress.getSheet();
        int rowCount = cellAddress.getRowCount();

        if (pars.size() % 2 == 0) throw new IllegalArgumentException("Количество параметров должно быть нечётное");

        ZeroHeight zeroHeight = new ZeroHeight(cellAddress);
        sheet.shiftRows(cellAddress.getFirstRow(), sheet.getLastRowNum(), rowCount, true, false);
        zeroHeight.set(rowCount);
        copyConditionalFormatting(cellAddress, rowCount);

        boolean withData = pars.size() != 1;
        if (debug && rowCount > 1 && withData)
            log.debug("cellAddress={}; rows={}; withData", cellAddress.toString(), rowCount);

        for (int rowId = cellAddress.getFirstRow(); rowId <= cellAddress.getLastRow(); rowId++) {
            Row rowNew = sheet.createRow(rowId);
            Row rowTempl = sheet.getRow(rowId + rowCount);

            for (CellRangeAddress rangeAddress : sheet.getMergedRegions())
                if (rangeAddress.getFirstRow() == rowId + rowCount && rangeAddress.getLastRow() == rowId + rowCount)
                    sheet.addMergedRegion(new CellRangeAddress(rowId, rowId, rangeAddress.getFirstColumn(), rangeAddress.getLastColumn()));

            if (rowTempl != null)
                copyRow(rowTempl, rowNew, rowCount);

            if (withData)
                for (int j = 1; j < pars.size(); ) {
                    String col = pars.get(j++);
                    String val = pars.get(j++);

                    if (!val.isEmpty() && !val.equals("$empty$")) {
                        int colIndex;
                        if (col.startsWith("$com$")) {
                            colIndex = convertColStringToIndex(col.substring(5));
                            Cell newCell = rowNew.getCell(colIndex);
                            if (newCell == null)
                                newCell = rowNew.createCell(colIndex);
                            setCellComment(newCell, val);
                        } else if ((colIndex = convertColStringToIndex(col)) <= ssvLastColumnIndex) {
                            Cell newCell = rowNew.getCell(colIndex);
                            if (newCell == null) {
                                newCell = rowNew.createCell(colIndex);
                            }
                            setCellValue(newCell, val);
                        } else {
                            log.error("exMakeRow: неверный идентификатор столбца: '{}'", col);
                        }
                    }
                }

            adjustRowHeights(rowNew, isCellMerged(rowNew));
        }

        return String.valueOf(cellAddress.getFirstRow() + 1);
    }

    private String exMakeRows(final List<String> pars) {
        String tmplRowName = pars.get(0);
        PsdCellAddress tmplAddress = new PsdCellAddress(tmplRowName);
        Sheet sheet = tmplAddress.getSheet();

        int tmplRowCount = tmplAddress.getLastRow() - tmplAddress.getFirstRow() + 1;

        if (tmplRowCount <= 0 || tmplAddress.getFirstRow() < sheet.getFirstRowNum()
                || tmplAddress.getLastRow() > sheet.getLastRowNum())
            throw new IllegalArgumentException("Неверный адрес строки-шаблона: " + tmplRowName);

        int copyCount = psdFuncHelper.zNCount(pars.get(1));
        if (copyCount <= 0) return EMPTY;
        int newRowCount = copyCount * tmplRowCount;

        if (tmplAddress.getLastRow() < sheet.getLastRowNum()) {
            ZeroHeight zeroHeight = new ZeroHeight(tmplAddress);
            sheet.shiftRows(tmplAddress.getLastRow() + 1,
                    sheet.getLastRowNum() + newRowCount, newRowCount, true, false);
            zeroHeight.set(newRowCount);
            copyConditionalFormatting(tmplAddress, newRowCount);
        }

        Row tmplRow = sheet.getRow(tmplAddress.getFirstRow());
        int newRowNum = tmplAddress.getLastRow();
        for (int i = 0; i < newRowCount; i++) {
            Row newRow = sheet.createRow(++newRowNum);

            if (tmplRowCount > 1) {
                int tmplRowNum = tmplAddress.getFirstRow() + i % tmplRowCount;
                tmplRow = sheet.getRow(tmplRowNum);
            }

            if (tmplRow != null)
                copyRowStyle(tmplRow, newRow);
        }

        for (CellRangeAddress addr : sheet.getMergedRegions())
            if ((addr.getFirstRow() >= tmplAddress.getFirstRow())
                    && (addr.getLastRow() <= tmplAddress.getLastRow())) {
                int offset = 0;

                for (int i = 0; i < copyCount; i++) {
                    offset += tmplRowCount;
                    sheet.addMergedRegion(new CellRangeAddress(addr.getFirstRow() + offset,
                            addr.getLastRow() + offset,
                            addr.getFirstColumn(),
                            addr.getLastColumn()));
                }
            }

        return EMPTY;
    }

    private String exSetCells(final List<String> pars) {
        int i = 0;

        while (i != pars.size()) {
            String adr = pars.get(i++);
            String val = pars.get(i++);

            try {
                PsdCellAddress cellRef = new PsdCellAddress(adr);
                Cell cell = cellRef.getFirstCell();

                if (cell == null) {
                    if (cellRef.getFirstRow() == -1 || cellRef.getFirstColumn() == -1) {
                        log.error("exSetCells: invalid cell address: '{}'", cellRef.toString());
                        continue;
                    }
                    cell = cellRef.getSheet().getRow(cellRef.getFirstRow()).createCell(cellRef.getFirstColumn());
                }

                setCellValue(cell, val.equals("$empty$") ? EMPTY : val);
            } catch (IllegalArgumentException e) {
                log.error("exSetCells: {}", e.getMessage());
            }
        }

        return "0";
    }

    private String exSetRange(final List<String> pars) throws SQLException {
        if (pars.get(1).isEmpty()) return "0";

        int count = check_param_count(CoreFunc.EXSETRANGE, pars);

        PsdCellAddress tmplAddr = new PsdCellAddress(pars.get(0));
        if (tmplAddr.getRowCount() != 1) {
            log.error("exSetRange: шаблон должен быть из одной строки");
            return EMPTY;
        }

        ParamsSetRange exSetRangeParams = new ParamsSetRange(tmplAddr, pars.subList(5, count), Integer.parseInt(pars.get(4)) - 1);
        String code = pars.get(1);
        String sort = pars.get(2);
        List<Element> elementsSort = sort.isEmpty() ? null : psdFuncHelper.parseOrGet(sort);
        List<RowValue> rowList = elementsSort != null ? new ArrayList<>(100 * 1024) : null;
        String predicat = pars.get(3);
        List<Element> elementsPredicat = predicat.isEmpty() ? null : psdFuncHelper.parseOrGet(predicat);
        Consumer<Map<String, String>> consumer = new Consumer<Map<String, String>>() {
            @Override
            public void accept(final Map<String, String> colMap) {
                if (elementsPredicat == null
                        || psdFuncHelper.CalculateMNoWriteJDebug(elementsPredicat, colMap).equals("1")
                ) {
                    if (elementsSort != null) //Массив предварительно сортируем по полю выборки
                    {
                        String sortValue = psdFuncHelper.CalculateMNoWriteJDebug(elementsSort, colMap);
                        rowList.add(new RowValue(colMap, sortValue));
                    } else exSetRange(exSetRangeParams, colMap);
                }
            }
        };

        if (MetaDAO.isQuery(code))
            MetaDAO.queryByRow(psdFuncHelper.getDataModel().prepare(code), consumer, elementsSort == null);
        else
            psdFuncHelper.getDataModel().forEach(code, consumer, true);

        if (rowList != null) {
            final int rowCount = rowList.size();
            if (rowCount == 0) {
                log.warn("exSetRange: list empty for app='{}'", code);
            } else {
                rowList.sort((o1, o2) -> o1.sortValue.compareTo(o2.sortValue));

                for (RowValue rowValue : rowList)
                    exSetRange(exSetRangeParams, rowValue.values);
            }
        }

        return String.valueOf(exSetRangeParams.rownum + 1);
    }

    private void exSetRange(final ParamsSetRange params, final Map<String, String> colMap) {
        Row row = currentSheet.getRow(params.rownum);
        if (row == null) row = currentSheet.createRow(params.rownum);
        row.setHeight(params.height);

        if (params.rowStyle != null) row.setRowStyle(params.rowStyle);

        for (int cellnum = 0; cellnum < params.colNameList.size(); cellnum++) {
            String colName = params.colNameList.get(cellnum);

            if (!colName.isEmpty()) {
                ParamsSetRange.CellInfo info = params.cellInfo[cellnum];
                String value = info.bMetaData
                        ? psdFuncHelper.CalculateMNoWriteJDebug(colName, colMap)
                        : colMap.get(colName);

                if (value != null && !value.isEmpty()) {
                    Cell cell = row.getCell(params.offset + cellnum, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);

                    if (info.style != null) cell.setCellStyle(info.style);
                    setCellValue(info.type, cell, value);
                }
            }
        }

        adjustRowHeights(row, params.cellMerged);

        params.rownum++;
        if (Thread.currentThread().isInterrupted()) throw new CancelByUserException();
    }

    private String exSetRow(final List<String> pars) {
        if (pars.get(2).isEmpty()) return "0";

        PsdCellAddress templAddr = new PsdCellAddress(pars.get(0));
        if (templAddr.getRowCount() > 1)
            log.warn("Шаблон '{}' содержит много строк", pars.get(0));

        Sheet sheet = templAddr.getSheet();
        Row tmplRow = sheet.getRow(templAddr.getFirstRow());

        int rownum = Integer.parseInt(pars.get(1)) - 1;
        Row row = sheet.getRow(rownum);
        if (row == null) row = sheet.createRow(rownum);

        for (CellRangeAddress rangeAddress : sheet.getMergedRegions()) {
            if (rangeAddress.getFirstRow() == templAddr.getFirstRow()) {
                //В функции есть лишний вызов добавления ячеек диапазона, т.к. в строке могут быть несколько вхождений диапазона
                //Перехватываем исключения
                try {
                    sheet.addMergedRegion(new CellRangeAddress(rownum, rownum,
                            rangeAddress.getFirstColumn(), rangeAddress.getLastColumn()));
                } catch (Exception e) {
                    if (log.isDebugEnabled()) log.debug(e.getMessage());
                }
            }
        }

        copyRowStyle(tmplRow, row);

        int i = 2;
        while (i != pars.size())
            setCellValue(tmplRow, row, pars.get(i++), pars.get(i++), null);

        adjustRowHeights(row, isCellMerged(tmplRow));
        return "0";
    }

    private String exSetCellsColor(final List<String> pars) {
        int i = 0;

        while (i != pars.size()) {
            String adr = pars.get(i++);
            String val = pars.get(i++);

            if (StringUtils.isInteger(val)) {
                short colorIndex = Short.parseShort(val);
                PsdCellAddress cellRef = new PsdCellAddress(adr);
                Cell cell = cellRef.getFirstCell();
                if (cell != null) {
                    CellStyle newStyle = workbook.createCellStyle();
                    CellStyle cellStyle = cell.getCellStyle();

                    if (cellStyle != null) newStyle.cloneStyleFrom(cellStyle);
                    newStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                    newStyle.setFillBackgroundColor(colorIndex);

                    cell.setCellStyle(newStyle);
                }
            } else {
                throw new IllegalArgumentException("Неверный номер цвета: " + val);
            }
        }

        return EMPTY;
    }

    private String exSetCellsCom(final List<String> pars) {
        int i = 0;

        while (i != pars.size()) {
            String adr = pars.get(i++);
            String val = pars.get(i++);
            if (!val.isEmpty() && !val.equals("$empty$")) {
                PsdCellAddress cellRef = new PsdCellAddress(adr);
                Cell cell = cellRef.getFirstCell();
                if (cell != null) {
                    setCellComment(cell, val);
                }
            }
        }

        return "0";
    }

    private String exSetColSize(final List<String> pars) {
        Sheet sheet;
        int colIndex;

        String colName = pars.get(0);
        if (StringUtils.isInteger(colName)) {
            if ((colIndex = Integer.parseInt(colName) - 1) < 0) {
                throw new IllegalArgumentException("Неверный номер столбца: " + colName);
            }
            sheet = currentSheet;
        } else {
            PsdCellAddress cellAddress = new PsdCellAddress(colName);
            sheet = cellAddress.getSheet();
            colIndex = cellAddress.getFirstColumn();
        }

        String colWidth = pars.get(1);
        if (!StringUtils.isInteger(colWidth)) {
            throw new IllegalArgumentException("Неверная ширина столбца: " + colWidth);
        }
        int width = Integer.parseInt(colWidth);

        sheet.setColumnWidth(colIndex, width * 256);
        return "1";
    }

    private String exSetNameRow(final List<String> pars) {
        String rowNum = pars.get(0);
        if (!rowNum.matches("\\d+")) throw new IllegalArgumentException("Неверный номер строки: " + rowNum);

        CellRangeAddress address = CellRangeAddress.valueOf(String.format("A%s:%s%s", rowNum,
                workbook.getSpreadsheetVersion().getLastColumnName(), rowNum));
        String areaName = pars.get(1);

        for (org.apache.poi.ss.usermodel.Name name : workbook.getNames(areaName))
            if (name.getSheetIndex() == currentSheetIndex) {
                name.setRefersToFormula(address.formatAsString(currentSheet.getSheetName(), true));
                return EMPTY;
            }

        org.apache.poi.ss.usermodel.Name name = workbook.createName();
        name.setSheetIndex(currentSheetIndex);
        name.setNameName(areaName);
        name.setFunction(false);
        name.setRefersToFormula(address.formatAsString(currentSheet.getSheetName(), true));

        return EMPTY;
    }

    private String exSetPageHeader(final List<String> pars) {
        String areaId = pars.get(0);
        if (!areaId.matches("\\d+")) {
            throw new IllegalArgumentException("Неверный номер области колонтитула: " + areaId);
        }
        String text = pars.get(1);

        switch (Integer.parseInt(areaId)) {
            case 1:
                currentSheet.getHeader().setLeft(text);
                break;
            case 2:
                currentSheet.getHeader().setCenter(text);
                break;
            case 3:
                currentSheet.getHeader().setRight(text);
                break;
            case 4:
                currentSheet.getFooter().setLeft(text);
                break;
            case 5:
                currentSheet.getFooter().setCenter(text);
                break;
            case 6:
                currentSheet.getFooter().setRight(text);
                break;
            default:
                throw new IllegalArgumentException("Неверный номер области колонтитула: " + areaId);
        }

        return EMPTY;
    }

    private String exSetTitle(final List<String> pars) {
        String appCode = pars.get(0);
        String okud = pars.get(1);
        String repd = pars.get(2);

        // реквизиты отчета
        setShapeText("okud", okud);
        setTitleShape(appCode, "repdate", repd);
        setTitleShape(appCode, "soato", "$");
        setTitleShape(appCode, "okpo", "$");
        setTitleShape(appCode, "ogrn", "$");
        setTitleShape(appCode, "regnom", "$");
        setTitleShape(appCode, "bik", "$");
        setTitleCell(appCode, "repdate", repd);
        setTitleCell(appCode, "fullname", "$");
        setTitleCell(appCode, "address", "$");

        // руководитель, бухгалтер, исполнитель
        setTitleCell(appCode, "chiefpost", "Руководитель");
        setTitleCell(appCode, "chiefname", EMPTY);
        setTitleCell(appCode, "chiefdate", EMPTY);
        setTitleCell(appCode, "accname", EMPTY);
        setTitleCell(appCode, "accpost", "Главный бухгалтер");
        setTitleCell(appCode, "execpost", "Исполнитель");
        setTitleCell(appCode, "exec", EMPTY);
        setTitleCell(appCode, "exedate", EMPTY);
        setTitleCell(appCode, "exectlf", EMPTY);
        setTitleCell(appCode, "ftx", EMPTY);

        return EMPTY;
    }

    private void setTitleShape(String appCode, final String name, final String defValue) {
        try {
            setShapeText(name, getValueByUnisk(appCode, name, defValue));
        } catch (IllegalArgumentException e) {
            log.error("setTitleShape: appCode='{}'; name='{}'; defValue='{}'. {}", appCode, name, defValue, e.getMessage());
        }
    }

    private void setTitleCell(final String appCode, final String name, final String defValue) {
        try {
            PsdCellAddress cellRef = new PsdCellAddress(name);
            Cell cell = cellRef.getFirstCell();
            if (cell != null) setCellValue(cell, getValueByUnisk(appCode, name, defValue));
        } catch (IllegalArgumentException e) {
            log.error("setTitleCell: appCode='{}'; name='{}'; defValue='{}'. {}", appCode, name, defValue, e.getMessage());
        }
    }

    private String getValueByUnisk(final String appCode, final String name, final String defValue) {
        String value;
        if ((value = psdFuncHelper.zUnisk("$attrib$2", "$attrib$", name, appCode)).isEmpty()) {
            if (defValue.equals("$")) {
                value = "$" + name + "$";
            } else if (!defValue.startsWith("$")) {
                return defValue;
            } else {
                value = defValue;
            }
            return MainLogic.zRemS(psdFuncHelper.zGetBnkInfo(value));
        }
        return value;
    }

    private String exSetDirect(final String appCode) {
        psdFuncHelper.zLoadBuf(appCode);

        String key_r = psdFuncHelper.zGetVar("$ExSetDirectKeyR$", "$empty$");

        psdFuncHelper.getDataModel().forEach(appCode, key_r, (strCode, colCode, value) -> {
            if (value.isEmpty()) return;

            String cellRef = "_" + appCode + strCode + colCode;
            Name name = getCellName(cellRef);

            if (name != null) {
                PsdCellAddress cellAddress = new PsdCellAddress(name);
                Cell cell = cellAddress.getFirstCell();

                if (cell != null) setCellValue(cell, value);
            } else {
                log.error("exSetDirect.CellArea not found: '{}'", cellRef);
            }
        });

        return "0";
    }

    private String exLoadExcel(final List<String> pars) {
        String leftTopCell = pars.get(0);
        String rightBottomCell = pars.get(1);
        String appCode = pars.get(2);
        PsdCellAddress cellRef = new PsdCellAddress(leftTopCell + ":" + rightBottomCell);

        String ffd = psdFuncHelper.zGetVar("$LoadExcelFFD$");
        String ffdPattern;
        if (ffd == null || ffd.isEmpty()) {
            ffdPattern = "ddMMyyyy";
        } else {
            ffdPattern = StringUtils.convertCOleDateTimeToJavaPattern(ffd);
        }

        SimpleDateFormat dateFormat;
        try {
            dateFormat = new SimpleDateFormat(ffdPattern);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Ошибка преобразования формата даты: '" + ffd + "' -> '" + ffdPattern + "'", e);
        }

        for (int rownum = cellRef.getFirstRow(); rownum <= cellRef.getLastRow(); rownum++) {
            Row row = cellRef.getSheet().getRow(rownum);

            if (row != null)
                for (int colnum = cellRef.getFirstColumn(); colnum <= cellRef.getLastColumn(); colnum++) {
                    Cell cell = row.getCell(colnum);

                    if (cell != null) {
                        CellType cellType;
                        String cellValue;

                        if (cell.getCellType() == CellType.FORMULA)
                            cellType = cell.getCachedFormulaResultType();
                        else
                            cellType = cell.getCellType();

                        switch (cellType) {
                            case STRING:
                                cellValue = cell.getStringCellValue();
                                break;
                            case NUMERIC:
                                if (DateUtil.isCellDateFormatted(cell))
                                    cellValue = dateFormat.format(cell.getDateCellValue());
                                else
                                    cellValue = String.valueOf(cell.getNumericCellValue());
                                break;
                            case BOOLEAN:
                                cellValue = cell.getBooleanCellValue() ? "1" : "0";
                                break;
                            default:
                                cellValue = null;
                                break;
                        }

                        if (cellValue != null && !cellValue.isEmpty()) {
                            String strCode = String.format("%07d", rownum + 1);
                            String colCode = CellReference.convertNumToColString(colnum);

                            psdFuncHelper.LoadBuf(appCode, strCode, colCode, "$empty$", cellValue);
                        }
                    }
                }
        }

        return "0";
    }

    private String exCreateSheetSAX(final List<String> pars) {
        if (workbookSAX == null) {
            workbookSAX = new SXSSFWorkbook(new XSSFWorkbook(), 1, false, true);
            cellStyleSAX = new HashMap<>();
        }

        currentSheetSAX = workbookSAX.createSheet(pars.get(0));
        return "1";
    }

    private String exCopyRegionSAX(final List<String> pars) {
        int targetLine;

        check_open_file_SAX();

        PsdCellAddress addressSource = new PsdCellAddress(pars.get(0), true);

        if ((targetLine = Integer.valueOf(pars.get(1))) == 0) {
            targetLine = currentSheetSAX.getLastRowNum() + 2;
        } else if (targetLine < currentSheetSAX.getLastRowNum()) {
            log.error("exCopyRegionSAX: поддерживается только добавление строк, вставка невозможна (всего: {}; текущая: {})", currentSheetSAX.getLastRowNum(), targetLine);
            return "0";
        }

        Sheet sheetSource = addressSource.getSheet();
        for (int columnIndex = addressSource.getFirstColumn(); columnIndex <= addressSource.getLastColumn(); columnIndex++) {
            int widthSource = sheetSource.getColumnWidth(columnIndex);
            int widthTarget = currentSheetSAX.getColumnWidth(columnIndex);
            if (widthSource != widthTarget) {
                currentSheetSAX.setColumnWidth(columnIndex, widthSource);
            }
        }

        int offset = targetLine - addressSource.getFirstRow() - 1;

        for (Row rowSource : addressSource) {
            if (rowSource != null) {
                Row rowTarget = currentSheetSAX.createRow(rowSource.getRowNum() + offset);
                copyRow(rowSource, rowTarget, offset, workbookSAX);
            }
        }

        addMergedRegion(addressSource, currentSheetSAX, offset);
        return String.valueOf(currentSheetSAX.getLastRowNum() + 2);
    }

    private String exSetRowSAX(final List<String> pars, boolean withAddress) {
        check_open_file_SAX();

        Row rowTarget = currentSheetSAX.createRow(currentSheetSAX.getLastRowNum() + 1);

        String address = String.valueOf(currentSheetIndex) + "\0" + pars.get(0);
        RowTemplate rowTemplate = exSetRowSAX_cacheTemplate.get(address);
        if (rowTemplate == null)
            exSetRowSAX_cacheTemplate.put(address, rowTemplate = new RowTemplate(pars.get(0)));

        rowTemplate.template(rowTarget);

        if (withAddress) {
            int index = 1;

            while (index != pars.size())
                rowTemplate.value(rowTarget, pars.get(index++), pars.get(index++));
        } else {
            for (int index = 1; index < pars.size(); index++)
                rowTemplate.value(rowTarget, rowTemplate.firstColumn + index - 1, pars.get(index));
        }

        adjustRowHeights(rowTarget, rowTemplate.isCellMerged());

        return String.valueOf(currentSheetSAX.getLastRowNum() + 2);
    }

    private void check_open_file_SAX() {
        if (currentSheetSAX == null) throw new StopException("Отсутствует лист для записи");
    }

    private static int convertColStringToIndex(final String text) {
        try {
            return CellReference.convertColStringToIndex(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Неверное имя столбца: " + text, e);
        }
    }

    private static void adjustRowHeights(final Row row, boolean cellMerged) {
        if (cellMerged) {
            short height = row.getHeight();

            for (Cell cell : row) {
                short iterHeight = getCellHeight(cell);
                if (iterHeight > height)
                    height = iterHeight;
            }
            if (height > row.getHeight())
                row.setHeight(height);
        } else row.setHeight((short) -1);
    }

    private static boolean isCellMerged(final Cell cell) {
        for (CellRangeAddress mergedRegionRange : cell.getSheet().getMergedRegions()) {
            if (mergedRegionRange.containsColumn(cell.getColumnIndex()) && mergedRegionRange.containsRow(cell.getRowIndex()))
                return true;
        }
        return false;
    }

    private static boolean isCellMerged(final Row row) {
        if (row == null || row.getFirstCellNum() == -1) return false;

        for (CellRangeAddress mergedRegionRange : row.getSheet().getMergedRegions()) {
            for (Cell cell : row) {
                if (mergedRegionRange.containsColumn(cell.getColumnIndex()) && mergedRegionRange.containsRow(cell.getRowIndex()))
                    return true;
            }
        }
        return false;
    }

    /**
     * @param cell - объединенная ячейка
     * @return список строк, в каждой стороке - список объединенных ячеек
     */
    private static List<List<Cell>> getCellsInRowsInsideRegionRange(final Cell cell) {
        Sheet sheet = cell.getSheet();
        for (CellRangeAddress mergedRegionRange : sheet.getMergedRegions()) {
            if (mergedRegionRange.containsColumn(cell.getColumnIndex()) && mergedRegionRange.containsRow(cell.getRowIndex())) {
                List<List<Cell>> mergedRowList = new ArrayList<>();
                for (Row row : sheet) {
                    List<Cell> mergedCellsList = new ArrayList<>();
                    for (Cell iteratedCell : row) {
                        if (mergedRegionRange.containsColumn(iteratedCell.getColumnIndex()) && mergedRegionRange.containsRow(iteratedCell.getRowIndex())) {
                            mergedCellsList.add(iteratedCell);
                        }
                    }
                    if (!mergedCellsList.isEmpty()) mergedRowList.add(mergedCellsList);
                }
                return mergedRowList;
            }
        }
        return null;
    }

    /**
     * Получить высоту ячейки для текста
     *
     * @param cell ячейка, для которой нужно выполнить рассчет
     * @return возвращает высоту ячейки в twips
     */
    private static short getCellHeight(final Cell cell) {
        if (cell.getCellType() != CellType.STRING) return 0;
        String value = cell.getStringCellValue();
        if (StringUtils.isEmpty(value)) return 0;
        Sheet sheet = cell.getSheet();
        Float cellWidthInPixels;
        Row lastRow;
        Float cellsMergedAboveHeight = 0F;

        if (isCellMerged(cell)) {
            cellWidthInPixels = 0F;
            List<List<Cell>> mergedCellsInRows = getCellsInRowsInsideRegionRange(cell);
            lastRow = mergedCellsInRows.get(mergedCellsInRows.size() - 1).get(0).getRow();

            for (List<Cell> iteratedCell2List : mergedCellsInRows) {
                Float iteratedMergedCell2WidthInPixels = 0F;
                for (Cell iteratedCell2 : iteratedCell2List) {
                    iteratedMergedCell2WidthInPixels += sheet.getColumnWidthInPixels(iteratedCell2.getColumnIndex());
                }
                if (iteratedMergedCell2WidthInPixels > cellWidthInPixels) {
                    cellWidthInPixels = iteratedMergedCell2WidthInPixels;
                }
            }

            if (mergedCellsInRows.size() > 1) {
                for (List<Cell> rowsWithCells : mergedCellsInRows) {
                    if (!lastRow.equals(rowsWithCells.get(0).getRow())) {
                        cellsMergedAboveHeight += rowsWithCells.get(0).getRow().getHeight();
                    }
                }
            }
        } else {
            lastRow = cell.getRow();
            cellWidthInPixels = sheet.getColumnWidthInPixels(cell.getColumnIndex());
        }

        CellStyle cellStyle = cell.getCellStyle();

        Font excelFont = sheet.getWorkbook().getFontAt(cellStyle.getFontIndexAsInt());
        int excelFontStyle = 0;
        if (excelFont.getBold()) excelFontStyle |= java.awt.Font.BOLD;
        if (excelFont.getItalic()) excelFontStyle |= java.awt.Font.ITALIC;
        java.awt.Font currentFont = new java.awt.Font(excelFont.getFontName(), excelFontStyle, excelFont.getFontHeightInPoints());

        AttributedString attributedString = new AttributedString(value);
        attributedString.addAttribute(TextAttribute.FONT, currentFont);

        FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
        LineBreakMeasurer measurer = new LineBreakMeasurer(attributedString.getIterator(), fontRenderContext);

        if (lastRow.getRowNum() == 79) {
            int i = 0;
        }

        int lines;
        if (cellStyle.getWrapText()) {
            lines = 0;
            cellWidthInPixels = cellWidthInPixels * 0.7f;

            while (measurer.getPosition() < value.length()) {
                int nextPosition = measurer.nextOffset(cellWidthInPixels);
                lines++;
                measurer.setPosition(nextPosition);
            }
        } else {
            lines = 1;
        }

        return (short) (currentFont.getLineMetrics(value, fontRenderContext).getHeight() * lines * 20.0f * 1.18f - cellsMergedAboveHeight);
    }

    private void setCellComment(Cell cell, String comment) {
        ClientAnchor anchor = getCreationHelper().createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + 3);
        anchor.setRow1(cell.getRowIndex());
        anchor.setRow2(cell.getRowIndex() + 4);
        Drawing<?> drawing = cell.getSheet().createDrawingPatriarch();
        Comment cellComment = drawing.createCellComment(anchor);

        comment = comment.replace('\u000B', ';');
        comment = comment.replace("~r", "\n");

        cellComment.setString(getCreationHelper().createRichTextString(comment));
        cell.setCellComment(cellComment);
    }

    private CreationHelper getCreationHelper() {
        if (createHelper == null)
            createHelper = workbook.getCreationHelper();
        return createHelper;
    }

    private void setCellValue(CellType cellType, Cell cell, String value) {
        if (!value.isEmpty())
            value = replacePsdChars(value);

        if (cellType == CellType.NUMERIC) {
            try {
                if (DateUtil.isCellDateFormatted(cell))
                    cell.setCellValue(StringUtils.getDate(value));
                else
                    cell.setCellValue(Double.parseDouble(value));
                return;
            } catch (NumberFormatException | ParseException e) {
                if (debug)
                    log.error("setCellValue('{}', '{}'): {}", cell.getAddress(), value, e.getMessage());
            }
        }

        if (value.length() > ssvMaxTextLength) {
            String sheetName = cell.getSheet().getSheetName();
            CellRangeAddress cellRangeAddress = CellRangeAddress.valueOf(cell.getAddress().toString());

            for (org.apache.poi.ss.usermodel.Name name : workbook.getAllNames()) {
                if (sheetName.equals(name.getSheetName()) && !name.isDeleted() && name.getNameName().equals("ftx")) {
                    CellRangeAddress nameRangeAddress = CellRangeAddress.valueOf(name.getRefersToFormula());

                    if (nameRangeAddress.intersects(cellRangeAddress)) {
                        Sheet sheetFtx = workbook.createSheet("Сообщение к отчету");
                        int columnWidth = 0;
                        Sheet sheet = workbook.getSheet(name.getSheetName());
                        for (CellRangeAddress rangeAddress : sheet.getMergedRegions()) {
                            if (!rangeAddress.intersects(cellRangeAddress)) continue;

                            for (int columnIndex = rangeAddress.getFirstColumn(); columnIndex <= rangeAddress.getLastColumn(); columnIndex++)
                                columnWidth += sheet.getColumnWidth(columnIndex);

                            sheetFtx.setColumnWidth(0, columnWidth);
                            break;
                        }

                        int rows = 0;

                        for (String text : value.split("\n")) {
                            if (text.isEmpty()) {
                                rows++;
                            } else {
                                int pos;

                                while (text.length() > ssvMaxTextLength) {
                                    pos = text.lastIndexOf(' ', ssvMaxTextLength);
                                    if (pos == -1) pos = ssvMaxTextLength;
                                    setCellValueFtx(sheetFtx, rows++, text.substring(0, pos));
                                    text = text.substring(pos + 1);
                                }

                                if (!text.isEmpty()) setCellValueFtx(sheetFtx, rows++, text);
                            }
                        }

                        Hyperlink hyperlink = getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
                        hyperlink.setAddress("'" + sheetFtx.getSheetName() + "'!A1");
                        cell.setCellValue("перейти к содержимому");
                        cell.setHyperlink(hyperlink);

                        log.warn("Создан лист: '{}'; записано {} строк", sheetFtx.getSheetName(), rows);
                        return;
                    }
                }
            }

            log.warn("setCellValue({}): текст слишком длинный ({} символов), усечён до {} символов", cell.getAddress(), value.length(), ssvMaxTextLength);
            value = value.substring(0, ssvMaxTextLength);
        }

        cell.setCellValue(value);
    }

    private void setCellValue(Cell cell, String value) {
        setCellValue(cell.getCellType(), cell, value);
    }

    private void setCellValue(Row rowSource, Row rowTarget, String name, String value, Workbook workbook) {
        Cell cellTarget = rowTarget.getCell(convertColStringToIndex(name), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
        Cell cellSource = rowSource.getCell(cellTarget.getColumnIndex());
        if (cellSource != null) cellTarget.setCellStyle(getCellStyle(cellSource.getCellStyle(), workbook));

        setCellValue(cellSource != null ? cellSource.getCellType() : CellType.STRING, cellTarget, value);
    }

    private static void setCellValueFtx(Sheet sheet, int rows, String text) {
        Row row = sheet.createRow(rows);
        Cell cell = row.createCell(0, CellType.STRING);
        cell.setCellValue(text);
        CellStyle style = cell.getCellStyle();
        style.setWrapText(true);
        cell.setCellStyle(style);
        adjustRowHeights(row, false);
    }

    private static String replacePsdChars(String value) {
        return value
                .replace('\u000B', ';')
                .replace("~r", "\n")
                .replace("\r", "")
                .replace("\t", "   ");
    }

    private void setShapeText(final String shapeName, String text) {
        try {
            text = replacePsdChars(text);

            if (currentSheet instanceof HSSFSheet) {
                HSSFSheet hssfSheet = (HSSFSheet) currentSheet;
                HSSFPatriarch hssfPatriarch = hssfSheet.getDrawingPatriarch();

                if (hssfPatriarch != null) {
                    HSSFTextbox hssfTextBox = getShapeTextBox(hssfPatriarch.getChildren(), shapeName);

                    if (hssfTextBox != null) {
                        if (hssfTextBox.getPatriarch() == null) {
                            HSSFShape shape = hssfTextBox.getParent();
                            if (shape instanceof HSSFShapeGroup) {
                                HSSFShapeGroup shapeGroup = (HSSFShapeGroup) shape;
                                HSSFTextbox textBox = shapeGroup.createTextbox((HSSFChildAnchor) hssfTextBox.getAnchor());

                                copyShapeOptions(hssfTextBox, textBox);
                                textBox.setString(getCreationHelper().createRichTextString(text));

                                shapeGroup.removeShape(hssfTextBox);
                                setShapeName(textBox, shapeName);
                            } else {
                                log.error("setShapeText.internal: HSSFPatriarch is null, but found shape is no HSSFShapeGroup");
                            }
                        } else
                            hssfTextBox.setString(getCreationHelper().createRichTextString(text));
                    }
                }
            } else if (currentSheet instanceof XSSFSheet) {
                XSSFSheet xssfSheet = (XSSFSheet) currentSheet;
                XSSFDrawing xssfDrawing = xssfSheet.getDrawingPatriarch();
                String name;

                if (xssfDrawing != null)
                    for (XSSFShape xssfShape : xssfDrawing.getShapes())
                        if ((name = xssfShape.getShapeName()) != null
                                && name.trim().equalsIgnoreCase(shapeName) && xssfShape instanceof XSSFSimpleShape) {

                            XSSFSimpleShape xssfSimpleShape = (XSSFSimpleShape) xssfShape;
                            xssfSimpleShape.setText(text);
                            return;
                        }
            }
        } catch (IllegalArgumentException e) {
            // ошибка игнорируется, фигура остаётся без изменений
        }
    }

    private HSSFTextbox getShapeTextBox(final List<HSSFShape> shapes, final String shapeName) {
        for (HSSFShape hssfShape : shapes) {
            if (hssfShape instanceof HSSFShapeGroup) {
                return getShapeTextBox(((HSSFShapeGroup) hssfShape).getChildren(), shapeName);
            } else if (hssfShape instanceof HSSFTextbox) {
                String name = hssfShape.getShapeName();

                if (name != null && name.trim().equalsIgnoreCase(shapeName)) return (HSSFTextbox) hssfShape;
            }
        }
        return null;
    }

    private void setShapeName(final HSSFShape shape, final String name) {
        EscherOptRecord optRecord = shape.getOptRecord();
        byte[] complexData = (name + "\0").getBytes(StandardCharsets.UTF_16LE);
        EscherComplexProperty ecp = new EscherComplexProperty(EscherPropertyTypes.GROUPSHAPE__SHAPENAME, false, complexData.length);
        ecp.setComplexData(complexData);
        optRecord.setEscherProperty(ecp);
    }

    private static EscherPropertyTypes[] SHAPE_OPTIONS = new EscherPropertyTypes[]{
            EscherPropertyTypes.TEXT__TEXTLEFT,
            EscherPropertyTypes.TEXT__TEXTTOP,
            EscherPropertyTypes.TEXT__TEXTRIGHT,
            EscherPropertyTypes.TEXT__TEXTBOTTOM,
            EscherPropertyTypes.FILL__FILLCOLOR
    };

    private void copyShapeOptions(final HSSFTextbox source, final HSSFTextbox target) {
        int index;
        EscherOptRecord targetOptRecord;
        EscherProperty escherProperty;
        final EscherOptRecord sourceOptRecord;

        try {
            target.setHorizontalAlignment(source.getHorizontalAlignment());
        } catch (RuntimeException ignored) {
        }
        try {
            target.setVerticalAlignment(source.getVerticalAlignment());
        } catch (RuntimeException ignored) {
        }

        sourceOptRecord = source.getOptRecord();
        targetOptRecord = target.getOptRecord();

        for (index = 0; index < SHAPE_OPTIONS.length; index++) {
            targetOptRecord.removeEscherProperty(SHAPE_OPTIONS[index]);

            if ((escherProperty = sourceOptRecord.lookup(SHAPE_OPTIONS[index])) != null)
                targetOptRecord.addEscherProperty(escherProperty);
        }
    }

    private void copyRow(Row rowSource, Row rowTarget, boolean withData, int offset, Workbook workbook) {
        rowTarget.setHeight(rowSource.getHeight());

        CellStyle rowStyle = rowSource.getRowStyle();
        if (rowStyle != null) rowTarget.setRowStyle(getCellStyle(rowStyle, workbook));

        for (Cell cellSource : rowSource) {
            Cell cellTarget = rowTarget.createCell(cellSource.getColumnIndex());
            if (withData)
                copyCell(cellSource, cellTarget, offset, 0, workbook);
            else
                cellTarget.setCellStyle(getCellStyle(cellSource.getCellStyle(), workbook));
        }
    }

    private void copyRow(Row source, Row target, int offset, Workbook workbook) {
        copyRow(source, target, true, offset, workbook);
    }

    private void copyRow(Row source, Row target, int offset) {
        copyRow(source, target, true, offset, null);
    }

    private void copyRowStyle(Row source, Row target) {
        copyRow(source, target, false, -1, null);
    }

    private CellStyle getCellStyle(CellStyle cellStyle, Workbook workbook) {
        if (workbook != null) {
            CellStyle cellStyleNew;

            if (cellStyle != null) {
                cellStyleNew = cellStyleSAX.get(cellStyle.getIndex());
                if (cellStyleNew == null) {
                    cellStyleNew = workbook.createCellStyle();

                    if (cellStyle instanceof XSSFCellStyle) {
                        cellStyleNew.cloneStyleFrom(cellStyle);
                    } else {
                        cellStyleNew.setAlignment(cellStyle.getAlignment());
                        cellStyleNew.setBorderBottom(cellStyle.getBorderBottom());
                        cellStyleNew.setBorderLeft(cellStyle.getBorderLeft());
                        cellStyleNew.setBorderRight(cellStyle.getBorderRight());
                        cellStyleNew.setBorderTop(cellStyle.getBorderTop());
                        cellStyleNew.setBottomBorderColor(cellStyle.getBottomBorderColor());
                        cellStyleNew.setDataFormat(cellStyle.getDataFormat());
                        cellStyleNew.setFillBackgroundColor(cellStyle.getFillBackgroundColor());
                        cellStyleNew.setFillForegroundColor(cellStyle.getFillForegroundColor());
                        cellStyleNew.setFillPattern(cellStyle.getFillPattern());
                        int fontId = cellStyle.getFontIndexAsInt();
                        cellStyleNew.setFont(getTargetFontBySource(this.workbook, workbook, fontId));
                        cellStyleNew.setHidden(cellStyle.getHidden());
                        cellStyleNew.setIndention(cellStyle.getIndention());
                        cellStyleNew.setLeftBorderColor(cellStyle.getLeftBorderColor());
                        cellStyleNew.setLocked(cellStyle.getLocked());
                        cellStyleNew.setQuotePrefixed(cellStyle.getQuotePrefixed());
                        cellStyleNew.setRightBorderColor(cellStyle.getRightBorderColor());
                        cellStyleNew.setRotation(cellStyle.getRotation());
                        cellStyleNew.setShrinkToFit(cellStyle.getShrinkToFit());
                        cellStyleNew.setTopBorderColor(cellStyle.getTopBorderColor());
                        cellStyleNew.setVerticalAlignment(cellStyle.getVerticalAlignment());
                        cellStyleNew.setWrapText(cellStyle.getWrapText());
                    }
                    cellStyleSAX.put(cellStyle.getIndex(), cellStyleNew);
                }
            } else {
                cellStyleNew = null;
            }
            return cellStyleNew;
        } else {
            return cellStyle;
        }
    }

    private void copyConditionalFormatting(PsdCellAddress psdCellAddress, int offset) {
        Sheet sheet = psdCellAddress.getSheet();
        SheetConditionalFormatting sheetCF = sheet.getSheetConditionalFormatting();
        if (sheetCF.getNumConditionalFormattings() == 0) return;

        if (debug_ConditionalFormatting)
            log.debug("copyCF: rangeAddress={}; offset={}",
                    psdCellAddress.getCellRangeAddress().formatAsString(sheet.getSheetName(), true), offset);

        initFormulaParsing();
        final int firstRow = psdCellAddress.getFirstRow() + offset;
        final int lastRow = psdCellAddress.getLastRow() + offset;
        final int sheetIndex = workbook.getSheetIndex(sheet);

        for (int index = sheetCF.getNumConditionalFormattings(); index-- > 0; ) {
            ConditionalFormatting condFormat = sheetCF.getConditionalFormattingAt(index);
            CellRangeAddress[] rangeAddress = condFormat.getFormattingRanges();

            for (int step = 0; step < offset; step++) {
                List<CellRangeAddress> regions = new ArrayList<>(rangeAddress.length);

                for (CellRangeAddress cellRangeAddress : rangeAddress) {
                    if (debug_ConditionalFormatting)
                        log.debug("copyCF: range={}; offset={}", cellRangeAddress.formatAsString(), offset - step);
                    if (firstRow >= cellRangeAddress.getFirstRow() && cellRangeAddress.getLastRow() >= lastRow)
                        regions.add(new CellRangeAddress(
                                cellRangeAddress.getFirstRow() - (offset - step),
                                cellRangeAddress.getLastRow() - (offset - step),
                                cellRangeAddress.getFirstColumn(),
                                cellRangeAddress.getLastColumn()
                        ));
                }

                int numberOfRules = condFormat.getNumberOfRules();
                List<ConditionalFormattingRule> cfRules = new ArrayList<>(numberOfRules);
                for (int ruleId = numberOfRules; ruleId-- > 0; ) {
                    ConditionalFormattingRule rule = condFormat.getRule(ruleId);

                    if (rule.getConditionType().equals(ConditionType.FORMULA)) {
                        Ptg[] sharedFormulaPtg = FormulaParser.parse(rule.getFormula1(), formulaParsingWorkbook, FormulaType.CELL, sheetIndex);
                        boolean equalRowNum = false;
                        Ptg[] ptgs = sharedFormulaPtg;
                        for (Ptg value : ptgs) {
                            if (value instanceof RefPtg) {
                                RefPtg refPtg = (RefPtg) value;

                                if (firstRow >= refPtg.getRow() && refPtg.getRow() <= lastRow) {
                                    equalRowNum = true;
                                    break;
                                }
                            }
                        }

                        if (equalRowNum) {
                            Ptg[] convertedFormulaPtg = sharedFormula.convertSharedFormulas(sharedFormulaPtg, -(offset - step), 0);
                            String formula = FormulaRenderer.toFormulaString((FormulaRenderingWorkbook) formulaParsingWorkbook, convertedFormulaPtg);
                            if (debug_ConditionalFormatting)
                                log.debug("copyCF: rule{}: formula1={}; formula={}", ruleId, rule.getFormula1(), formula);

                            ConditionalFormattingRule newRule = sheetCF.createConditionalFormattingRule(formula);
                            PatternFormatting pfOriginal = rule.getPatternFormatting();
                            if (pfOriginal != null) {
                                PatternFormatting patternFormatting = newRule.createPatternFormatting();
                                Color color;

                                if ((color = pfOriginal.getFillBackgroundColorColor()) != null)
                                    patternFormatting.setFillBackgroundColor(color);
                                if ((color = pfOriginal.getFillForegroundColorColor()) != null)
                                    patternFormatting.setFillForegroundColor(color);
                                short fillPattern;
                                if ((fillPattern = pfOriginal.getFillPattern()) != FillPatternType.NO_FILL.getCode())
                                    patternFormatting.setFillPattern(fillPattern);
                            }
                            FontFormatting ffOriginal = rule.getFontFormatting();
                            if (ffOriginal != null) {
                                FontFormatting fontFormation = newRule.createFontFormatting();
                                fontFormation.setEscapementType(ffOriginal.getEscapementType());
                                Color color;
                                if ((color = ffOriginal.getFontColor()) != null)
                                    fontFormation.setFontColor(color);
                                int height;
                                if ((height = ffOriginal.getFontHeight()) != -1) fontFormation.setFontHeight(height);
                                fontFormation.setFontStyle(ffOriginal.isItalic(), ffOriginal.isBold());
                                fontFormation.setUnderlineType(ffOriginal.getUnderlineType());
                            }
                            BorderFormatting bfOriginal = rule.getBorderFormatting();
                            if (bfOriginal != null) {
                                BorderFormatting borderFormatting = newRule.createBorderFormatting();
                                BorderStyle borderStyle;
                                if ((borderStyle = bfOriginal.getBorderBottom()) != null)
                                    borderFormatting.setBorderBottom(borderStyle);
                                if ((borderStyle = bfOriginal.getBorderDiagonal()) != null)
                                    borderFormatting.setBorderDiagonal(borderStyle);
                                if ((borderStyle = bfOriginal.getBorderHorizontal()) != null)
                                    borderFormatting.setBorderHorizontal(borderStyle);
                                if ((borderStyle = bfOriginal.getBorderLeft()) != null)
                                    borderFormatting.setBorderLeft(borderStyle);
                                if ((borderStyle = bfOriginal.getBorderRight()) != null)
                                    borderFormatting.setBorderRight(borderStyle);
                                if ((borderStyle = bfOriginal.getBorderTop()) != null)
                                    borderFormatting.setBorderTop(borderStyle);
                                if ((borderStyle = bfOriginal.getBorderVertical()) != null)
                                    borderFormatting.setBorderVertical(borderStyle);
                                Color color;
                                if ((color = bfOriginal.getBottomBorderColorColor()) != null)
                                    borderFormatting.setBottomBorderColor(color);
                                if ((color = bfOriginal.getDiagonalBorderColorColor()) != null)
                                    borderFormatting.setDiagonalBorderColor(color);
                                if ((color = bfOriginal.getHorizontalBorderColorColor()) != null)
                                    borderFormatting.setHorizontalBorderColor(color);
                                if ((color = bfOriginal.getLeftBorderColorColor()) != null)
                                    borderFormatting.setLeftBorderColor(color);
                                if ((color = bfOriginal.getRightBorderColorColor()) != null)
                                    borderFormatting.setRightBorderColor(color);
                                if ((color = bfOriginal.getTopBorderColorColor()) != null)
                                    borderFormatting.setTopBorderColor(color);
                                if ((color = bfOriginal.getVerticalBorderColorColor()) != null)
                                    borderFormatting.setVerticalBorderColor(color);
                            }

                            cfRules.add(newRule);
                        }
                    }
                }

                if (regions.size() != 0 && cfRules.size() != 0)
                    sheetCF.addConditionalFormatting(regions.toArray(CellRangeAddress[]::new),
                            cfRules.toArray(ConditionalFormattingRule[]::new));
            }
        }
    }

    private void deleteConditionalFormatting(PsdCellAddress psdCellAddress) {
        initFormulaParsing();

        Sheet sheet = psdCellAddress.getSheet();

        if (debug_ConditionalFormatting)
            log.debug("deleteCF: rangeAddress={}",
                    psdCellAddress.getCellRangeAddress().formatAsString(sheet.getSheetName(), true)
            );

        final int firstRow = psdCellAddress.getFirstRow();
        final int lastRow = psdCellAddress.getLastRow();
        final int sheetIndex = workbook.getSheetIndex(sheet);

        SheetConditionalFormatting sheetCF = sheet.getSheetConditionalFormatting();
        for (int index = sheetCF.getNumConditionalFormattings(); index-- > 0; ) {
            ConditionalFormatting conditFormat = sheetCF.getConditionalFormattingAt(index);
            CellRangeAddress[] rangeAddress = conditFormat.getFormattingRanges();

            List<CellRangeAddress> regions = new ArrayList<>(rangeAddress.length);
            for (CellRangeAddress cellRangeAddress : rangeAddress) {
                if (debug_ConditionalFormatting)
                    log.debug("deleteCF: range={}", cellRangeAddress.formatAsString());

                if (firstRow <= cellRangeAddress.getLastRow() && cellRangeAddress.getFirstRow() <= lastRow)
                    continue;

                regions.add(cellRangeAddress);
            }

            int numberOfRules = conditFormat.getNumberOfRules();
            List<ConditionalFormattingRule> cfRules = new ArrayList<>(numberOfRules);
            for (int ruleId = numberOfRules; ruleId-- > 0; ) {
                ConditionalFormattingRule rule = conditFormat.getRule(ruleId);

                if (rule.getConditionType().equals(ConditionType.FORMULA)) {
                    Ptg[] sharedFormulaPtg = FormulaParser.parse(rule.getFormula1(), formulaParsingWorkbook, FormulaType.CELL, sheetIndex);
                    boolean equalRowNum = false;
                    for (Ptg value : sharedFormulaPtg) {
                        if (value instanceof RefPtg) {
                            RefPtg refPtg = (RefPtg) value;
                            int rowNum = refPtg.getRow();
                            if (firstRow <= rowNum && rowNum <= lastRow) {
                                equalRowNum = true;
                                break;
                            }
                        }
                    }

                    if (equalRowNum) continue;
                }

                cfRules.add(rule);
            }

            if (rangeAddress.length != regions.size() || numberOfRules != cfRules.size()) {
                sheetCF.removeConditionalFormatting(index);

                if (regions.size() != 0 && cfRules.size() != 0)
                    sheetCF.addConditionalFormatting(regions.toArray(CellRangeAddress[]::new),
                            cfRules.toArray(ConditionalFormattingRule[]::new));
            }
        }
    }

    private void shiftMergedRegions(final PsdCellAddress rangeAddress, final boolean positive) {
        Sheet sheet = rangeAddress.getSheet();

        int firstColumn = rangeAddress.getFirstColumn();
        int offset = positive ? rangeAddress.getColumnCount() : -rangeAddress.getColumnCount();
        boolean existColumn = rangeAddress.getFirstRow() != -1;

        int numMergedRegions = sheet.getNumMergedRegions();
        List<Integer> delRegionIndexes = new ArrayList<>(numMergedRegions);
        List<CellRangeAddress> newRegionAddresses = new ArrayList<>(numMergedRegions);

        for (int index = numMergedRegions; index-- > 0; ) {
            CellRangeAddress cellRangeAddress = sheet.getMergedRegion(index);

            if (existColumn &&
                    (cellRangeAddress.getLastRow() < rangeAddress.getFirstRow() || cellRangeAddress.getFirstRow() > rangeAddress.getLastRow()))
                continue;

            if (rangeAddress.getCellRangeAddress().getFirstColumn() == cellRangeAddress.getFirstColumn()
                    && rangeAddress.getCellRangeAddress().getLastColumn() == cellRangeAddress.getLastColumn()
            ) {
                if (positive) {
                    cellRangeAddress = cellRangeAddress.copy();
                    cellRangeAddress.setFirstColumn(cellRangeAddress.getFirstColumn() + offset);
                    cellRangeAddress.setLastColumn(cellRangeAddress.getLastColumn() + offset);
                    newRegionAddresses.add(cellRangeAddress);
                } else
                    delRegionIndexes.add(index);
            } else if (cellRangeAddress.getLastColumn() > firstColumn) {
                cellRangeAddress = cellRangeAddress.copy();
                if (cellRangeAddress.getFirstColumn() >= firstColumn)
                    cellRangeAddress.setFirstColumn(cellRangeAddress.getFirstColumn() + offset);
                cellRangeAddress.setLastColumn(cellRangeAddress.getLastColumn() + offset);

                delRegionIndexes.add(index);
                newRegionAddresses.add(cellRangeAddress);
            }
        }

        if (delRegionIndexes.size() > 0)
            sheet.removeMergedRegions(delRegionIndexes);

        for (CellRangeAddress cellRangeAddress : newRegionAddresses)
            sheet.addMergedRegion(cellRangeAddress);
    }

    private void shiftAllNames(final PsdCellAddress rangeAddress, final boolean positive) {
        CellRangeAddress ra;
        String ref;
        String info = null;
        StringBuilder error;

        String sheetName = rangeAddress.getSheet().getSheetName();
        int offset = positive ? rangeAddress.getColumnCount() : -rangeAddress.getColumnCount();
        boolean existColumn = rangeAddress.getFirstRow() != -1;

        for (org.apache.poi.ss.usermodel.Name name : workbook.getAllNames()) {
            if (sheetName.equals(name.getSheetName()) && !name.isDeleted()) {
                boolean changeRefs = false;
                error = new StringBuilder();

                if (debug) info = String.format("%s: %s", name.getNameName(), name.getRefersToFormula());

                List<String> refs = splitReferences(name.getRefersToFormula());

                for (int index = refs.size(); index-- > 0; ) {
                    ref = refs.get(index);
                    boolean changeFormula = false;
                    ra = CellRangeAddress.valueOf(ref);

                    if (existColumn && (ra.getLastRow() < rangeAddress.getFirstRow() || ra.getFirstRow() > rangeAddress.getLastRow())
                            || ra.getFirstColumn() < rangeAddress.getFirstColumn())
                        continue;

                    try {
                        int newColumnIndex;

                        if (ra.getFirstColumn() >= rangeAddress.getFirstColumn()) {
                            if ((newColumnIndex = ra.getFirstColumn() + offset) < 0 || newColumnIndex > ssvLastColumnIndex) {
                                if (debug)
                                    error.append(ref).append(": new firstColumn out of range");
                            } else {
                                ra.setFirstColumn(newColumnIndex);
                                changeFormula = true;
                            }
                        }

                        if ((newColumnIndex = ra.getLastColumn() + offset) < 0 || newColumnIndex > ssvLastColumnIndex) {
                            if (debug)
                                error.append(error.length() != 0 ? "," : ref + ":").append(" new lastColumn out of range");
                        } else {
                            ra.setLastColumn(newColumnIndex);
                            changeFormula = true;
                        }

                        if (changeFormula) {
                            changeRefs = true;
                            refs.set(index, ra.formatAsString(sheetName, true));
                        }
                    } catch (RuntimeException e) {
                        if (debug)
                            log.debug("shiftAllNames.error: {}, {}", info, ref);
                        throw e;
                    }
                }

                if (changeRefs) {
                    String formula = String.join(",", refs);
                    name.setRefersToFormula(formula);
                    if (debug)
                        log.debug("shiftAllNames: {} --> '{}' {}", info, formula,
                                error.length() != 0 ? error.toString() : EMPTY
                        );
                }
            }
        }
    }

    /**
     * Разбивает список ссылок по запятым, не разделяя имена листов в кавычках
     */
    private static List<String> splitReferences(String reference) {
        List<String> results = new ArrayList<>();
        String currentSegment = "";

        int numSingleQuotes;
        StringTokenizer st = new StringTokenizer(reference, ",");
        while (st.hasMoreTokens()) {
            // If we are inside of a sheet name, and found a ','. need to
            // preserve it.
            if (currentSegment.length() > 0) {
                currentSegment += ",";
            }
            currentSegment += st.nextToken();

            // Made sure that an even number of single quotes exist
            numSingleQuotes = StringUtil.countMatches(currentSegment, '\'');
            if ((numSingleQuotes % 2) == 0) {
                results.add(currentSegment);
                currentSegment = "";
            }

        }

        if (currentSegment.length() > 0) {
            results.add(currentSegment);
        }

        return results;
    }

    private int getSheetIndex(final String sheetName, boolean checkExist) {
        int sheetIndex;

        if ((sheetIndex = workbook.getSheetIndex(sheetName)) < 0) {
            sheetIndex = Integer.parseInt(sheetName) - 1;

            if (checkExist && (sheetIndex < 0 || sheetIndex >= workbook.getNumberOfSheets())) {
                throw new IllegalArgumentException("Неверное обозначение листа: " + sheetName);
            }
        }
        return sheetIndex;
    }

    private static class RowValue {
        final Map<String, String> values;
        final String sortValue;

        private String getValueAt(String name) {
            return values.getOrDefault(name, EMPTY);
        }

        private RowValue(final Map<String, String> values, final String sortValue) {
            this.values = values;
            this.sortValue = sortValue;
        }
    }

    private class ZeroHeight {
        private final Map<Integer, Boolean> zeroHeight = new HashMap<>();
        private final Sheet sheet;
        private final int firstRow;

        ZeroHeight(PsdCellAddress cellAddress) {
            sheet = cellAddress.getSheet();
            firstRow = cellAddress.getFirstRow();

            for (Row row : sheet) {
                if (row.getRowNum() > firstRow)
                    zeroHeight.put(row.getRowNum(), row.getZeroHeight());
            }
        }

        void set(final int delta) {
            Boolean isZeroHeight;
            int firstRow = this.firstRow + delta;

            for (Row row : sheet) {
                if (row.getRowNum() > firstRow
                        && (isZeroHeight = zeroHeight.get(row.getRowNum() - delta)) != null
                        && row.getZeroHeight() != isZeroHeight
                ) row.setZeroHeight(isZeroHeight);
            }
        }
    }

    private void removeCell(Cell cell) {
        cell.removeCellComment();
        cell.removeHyperlink();
        cell.getRow().removeCell(cell);
    }

    private static class NameRefs {
        final org.apache.poi.ss.usermodel.Name name;
        final List<CellRangeAddress> cellRangeAddress;

        private NameRefs(org.apache.poi.ss.usermodel.Name name) {
            this.name = name;
            List<String> refs = splitReferences(name.getRefersToFormula());
            cellRangeAddress = new ArrayList<>(refs.size());

            for (int index = 0; index < refs.size(); index++)
                cellRangeAddress.add(CellRangeAddress.valueOf(refs.get(index)));
        }

        static NameRefs valueOf(org.apache.poi.ss.usermodel.Name name) {
            return new NameRefs(name);
        }
    }

    private Font getTargetFontBySource(Workbook source, Workbook target, int fontId) {
        Font font = storage_Font.get(fontId);

        if (font == null) {
            Font fontSource = source.getFontAt(fontId);
            font = target.createFont();
            font.setBold(fontSource.getBold());
            font.setCharSet(fontSource.getCharSet());
            font.setColor(fontSource.getColor());
            font.setFontHeight(fontSource.getFontHeight());
            font.setFontName(fontSource.getFontName());
            font.setItalic(fontSource.getItalic());
            font.setStrikeout(fontSource.getStrikeout());
            font.setTypeOffset(fontSource.getTypeOffset());
            font.setUnderline(fontSource.getUnderline());

            storage_Font.put(fontId, font);
        }

        return font;
    }

    private final Map<Integer, Font> storage_Font = new HashMap<>();

    private void copyCell(Cell cellSource, Cell cellTarget, int offsetRow, int offsetColumn, Workbook workbook) {
        Comment comment;
        Hyperlink hyperlink;

        if ((comment = cellSource.getCellComment()) != null) {
            cellTarget.setCellComment(comment);
        } else {
            cellTarget.removeCellComment();
        }

        if ((hyperlink = cellSource.getHyperlink()) != null) {
            cellTarget.setHyperlink(hyperlink);
        } else {
            cellTarget.removeHyperlink();
        }

        cellTarget.setCellStyle(getCellStyle(cellSource.getCellStyle(), workbook));

        switch (cellSource.getCellType()) {
            case STRING:
                cellTarget.setCellValue(cellSource.getStringCellValue());
                break;
            case NUMERIC:
                cellTarget.setCellValue(cellSource.getNumericCellValue());
                break;
            case BOOLEAN:
                cellTarget.setCellValue(cellSource.getBooleanCellValue());
                break;
            case BLANK:
                break;
            case ERROR:
                cellTarget.setCellValue(cellSource.getErrorCellValue());
                break;
            case FORMULA:
                initFormulaParsing();
                try {
                    Ptg[] sharedFormulaPtg = FormulaParser.parse(cellSource.getCellFormula(), formulaParsingWorkbook, FormulaType.CELL, currentSheetIndex);
                    Ptg[] convertedFormulaPtg = sharedFormula.convertSharedFormulas(sharedFormulaPtg, offsetRow, offsetColumn);
                    cellTarget.setCellFormula(FormulaRenderer.toFormulaString((FormulaRenderingWorkbook) formulaParsingWorkbook, convertedFormulaPtg));
                } catch (RuntimeException e) {
                    log.error(e.getMessage());
                }

                if (debug)
                    log.debug("copyCell.offset(row:'{}'; column:'{}'): fromCell='{}'; fromFormula='{}'; toCell='{}'; toFormula='{}'",
                            offsetRow, offsetColumn, cellSource.getAddress().toString(), cellSource.getCellFormula(),
                            cellTarget.getAddress().toString(), cellTarget.getCellFormula());
                break;
            default:
                throw new IllegalArgumentException("Unknow cell type: " + cellSource.getCellType().toString());
        }
    }

    private void copyCell(Cell cellSource, Cell cellTarget, int offsetRow, int offsetColumn) {
        copyCell(cellSource, cellTarget, offsetRow, offsetColumn, null);
    }

    private static void addMergedRegion(final PsdCellAddress source, final Sheet sheet, final int offset) {
        CellRangeAddress sourceRangeAddress;
        boolean line;

        sourceRangeAddress = source.getCellRangeAddress();
        line = sourceRangeAddress.getFirstColumn() == -1;

        for (CellRangeAddress rangeAddress : source.getSheet().getMergedRegions())
            if (line ? rangeAddress.getFirstRow() >= sourceRangeAddress.getFirstRow() &&
                    rangeAddress.getLastRow() <= sourceRangeAddress.getLastRow() :
                    sourceRangeAddress.intersects(rangeAddress)
            )
                sheet.addMergedRegion(new CellRangeAddress(rangeAddress.getFirstRow() + offset,
                        rangeAddress.getLastRow() + offset,
                        rangeAddress.getFirstColumn(),
                        rangeAddress.getLastColumn()));
    }

    private void initFormulaParsing() {
        if (formulaParsingWorkbook == null) {
            if (workbook instanceof HSSFWorkbook) {
                HSSFWorkbook hssfWorkbook = (HSSFWorkbook) workbook;
                formulaParsingWorkbook = HSSFEvaluationWorkbook.create(hssfWorkbook);
            } else {
                XSSFWorkbook xssfWorkbook = (XSSFWorkbook) workbook;
                formulaParsingWorkbook = XSSFEvaluationWorkbook.create(xssfWorkbook);
            }
            sharedFormula = new SharedFormula(workbook.getSpreadsheetVersion());
        }
    }

    private Name getCellName(String cellRef) {
        Name found = null;

        for (Name name : workbook.getNames(cellRef)) {
            if (!name.isDeleted() && !name.isFunctionName()) {
                if (name.getSheetIndex() == -1) {
                    found = name;
                    continue;
                }
                if (name.getSheetIndex() == currentSheetIndex) {
                    found = name;
                    break;
                }
            }
        }

        return found;
    }

    private static class ParamsSetRange {
        private static class CellInfo {
            final boolean bMetaData;
            final CellType type;
            final CellStyle style;

            public CellInfo(final boolean bMetaData, final CellType type, final CellStyle style) {
                this.bMetaData = bMetaData;
                this.type = type;
                this.style = style;
            }
        }

        final short height;
        final CellStyle rowStyle;
        final int offset;
        final boolean cellMerged;
        final List<String> colNameList;
        final CellInfo[] cellInfo;
        int rownum;

        ParamsSetRange(PsdCellAddress tmplAddr, List<String> colNameList, int rownum) {
            if (tmplAddr.getColumnCount() < colNameList.size())
                throw new IllegalArgumentException("Шаблон содержит меньше столбцов чем переданное значение");

            Row tmplRow = tmplAddr.getSheet().getRow(tmplAddr.getFirstRow());
            height = tmplRow.getHeight();
            rowStyle = tmplRow.getRowStyle();
            offset = tmplAddr.getFirstColumn();
            cellMerged = isCellMerged(tmplRow);

            this.colNameList = colNameList;
            cellInfo = new CellInfo[colNameList.size()];
            Cell cell;

            for (int index = cellInfo.length; index-- > 0; ) {
                cell = tmplRow.getCell(offset + index);
                cellInfo[index] = new CellInfo(MainLogic.isMetadata(colNameList.get(index)),
                        cell != null ? cell.getCellType() : CellType.STRING,
                        cell != null ? cell.getCellStyle() : null
                );
            }

            this.rownum = rownum;
        }
    }

    private class RowTemplate {
        final short height;
        final CellStyle rowStyle;
        final CellStyle[] cellStyle;
        final CellType[] cellType;
        final int firstColumn;
        final CellRangeAddress[] cellMergedRangeAddress;

        RowTemplate(String address) {
            PsdCellAddress sourceAddress = new PsdCellAddress(address, true);
            int columnIndex;
            CellStyle cellStyle;

            Sheet sheetSource = sourceAddress.getSheet();
            Row row = sheetSource.getRow(sourceAddress.getFirstRow());
            firstColumn = sourceAddress.getFirstColumn();

            height = row.getHeight();
            rowStyle = getCellStyle(row.getRowStyle(), workbookSAX);

            int size = row.getLastCellNum();
            CellStyle cellStyleSAX;
            this.cellStyle = new CellStyle[size];
            cellType = new CellType[size];
            Map<CellStyle, CellStyle> cacheCellStyle = new HashMap<>(size);

            for (Cell cell : row) {
                if (!((cellStyleSAX = cacheCellStyle.get((cellStyle = cell.getCellStyle()))) != null)
                        || cellStyleSAX == null)
                    cacheCellStyle.put(cellStyle, cellStyleSAX = getCellStyle(cellStyle, workbookSAX));

                this.cellStyle[columnIndex = cell.getColumnIndex()] = cellStyleSAX;
                cellType[columnIndex] = cell.getCellType();

                int width = sheetSource.getColumnWidth(columnIndex);
                if (width != currentSheetSAX.getColumnWidth(columnIndex))
                    currentSheetSAX.setColumnWidth(columnIndex, width);
            }

            List<CellRangeAddress> list = new ArrayList<>();
            CellRangeAddress sourceRangeAddress = sourceAddress.getCellRangeAddress();
            boolean line = sourceRangeAddress.getFirstColumn() == -1;

            for (CellRangeAddress rangeAddress : sheetSource.getMergedRegions())
                if (line ? rangeAddress.getFirstRow() >= sourceRangeAddress.getFirstRow() &&
                        rangeAddress.getLastRow() <= sourceRangeAddress.getLastRow() :
                        sourceRangeAddress.intersects(rangeAddress)
                )
                    list.add(rangeAddress);

            cellMergedRangeAddress = list.toArray(new CellRangeAddress[0]);
        }

        boolean isCellMerged() {
            return cellMergedRangeAddress.length > 0;
        }

        void template(final Row row) {
            row.setHeight(height);
            if (rowStyle != null) row.setRowStyle(rowStyle);

            CellStyle cellStyle;
            for (int columnIndex = this.cellStyle.length; columnIndex-- > 0; ) {
                cellStyle = this.cellStyle[columnIndex];
                if (cellStyle != null) {
                    Cell cell = row.createCell(columnIndex);
                    cell.setCellStyle(cellStyle);
                }
            }

            if (cellMergedRangeAddress.length > 0) {
                int rowNum = row.getRowNum();
                for (CellRangeAddress rangeAddress : cellMergedRangeAddress)
                    currentSheetSAX.addMergedRegion(new CellRangeAddress(rowNum, rowNum,
                            rangeAddress.getFirstColumn(),
                            rangeAddress.getLastColumn()
                    ));
            }
        }

        void value(Row row, String name, final String value) {
            value(row, convertColStringToIndex(name), value);
        }

        void value(final Row row, int columnIndex, final String value) {
            Cell cell = row.getCell(columnIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);

            setCellValue(cell.getColumnIndex() < cellStyle.length ? cellType[cell.getColumnIndex()] : CellType.STRING,
                    cell, value);
        }

    }

    private static int check_param_count(CoreFunc coreFunc, final List<String> pars) {
        String message;
        int count = pars.size();

        if ((message = coreFunc.checkParamCount(count)) != null) {
            if (debug)
                log.debug("{}: {}; {}", coreFunc, message, pars);

            throw new IllegalArgumentException(String.format("%s: %s", coreFunc.toString(), message));
        }

        return count;
    }

    /**
     * Адрес диапазона Excel
     */
    private class PsdCellAddress implements Iterable<Row> {
        private final String original;
        private final Sheet sheet;
        private final CellRangeAddress cellRangeAddress;
        private final org.apache.poi.ss.usermodel.Name name;
        private final boolean validColumnIndex;


        private PsdCellAddress(org.apache.poi.ss.usermodel.Name cellName, String cellRef, boolean validColumnIndex) {
            String ref;

            if (cellName != null) {
                name = cellName;
                original = cellName.getNameName();
            } else if (cellRef != null && !cellRef.isEmpty() && !cellRef.equals("0")) {
                name = getCellName(cellRef);
                original = cellRef;
            } else {
                throw new IllegalArgumentException("Не указан адрес области ячеек");
            }

            if (name != null) {
                ref = name.getRefersToFormula();
            } else if (cellRef.matches("\\d+")) {
                ref = String.format("%s:%s", cellRef, cellRef);
            } else {
                ref = cellRef;
            }
            CellReference firstRef;
            CellReference lastRef;
            int sep = ref.indexOf(":");

            try {
                if (sep == -1) {
                    firstRef = new CellReference(ref);
                    lastRef = firstRef;
                } else {
                    firstRef = new CellReference(ref.substring(0, sep));
                    lastRef = new CellReference(ref.substring(sep + 1));
                }
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("%s (%s)", e.getMessage(), cellRef));
            }

            cellRangeAddress = new CellRangeAddress(firstRef.getRow(), lastRef.getRow(), firstRef.getCol(), lastRef.getCol());

            if (cellRangeAddress.getFirstColumn() < -1
                    || cellRangeAddress.getFirstColumn() > ssvLastColumnIndex
                    || cellRangeAddress.getLastColumn() < -1
                    || cellRangeAddress.getLastColumn() > ssvLastColumnIndex
            ) {
                throw new IllegalArgumentException(String.format("Ошибка определения адреса '%s'", cellRef));
            }

            String sheetName = firstRef.getSheetName();
            if (!StringUtils.isEmpty(sheetName))
                if ((sheet = workbook.getSheet(sheetName)) == null)
                    throw new IllegalArgumentException("Неверное имя листа: " + sheetName);
                else ;
            else sheet = currentSheet;
            this.validColumnIndex = validColumnIndex;

            if (!validColumnIndex || getFirstColumn() != -1 && getLastColumn() != -1)
                return;

            throw new StopException(String.format("Область '%s' должна иметь начальный и конечный столбцы: %s",
                    original, toString()));
        }

        PsdCellAddress(String cellRef) {
            this(null, cellRef, false);
        }

        PsdCellAddress(String cellRef, boolean validColumnIndex) {
            this(null, cellRef, validColumnIndex);
        }

        PsdCellAddress(org.apache.poi.ss.usermodel.Name name) {
            this(name, null, false);
        }

        int getFirstRow() {
            return cellRangeAddress.getFirstRow();
        }

        int getLastRow() {
            return cellRangeAddress.getLastRow();
        }

        int getFirstColumn() {
            return cellRangeAddress.getFirstColumn();
        }

        int getLastColumn() {
            return cellRangeAddress.getLastColumn();
        }

        int getRowCount() {
            return getLastRow() - getFirstRow() + 1;
        }

        int getColumnCount() {
            return getLastColumn() - getFirstColumn() + 1;
        }

        Cell getFirstCell() {
            Row row;
            Cell cell;
            int rownum = getFirstRow();
            int colnum = getFirstColumn();

            if (rownum < 0 || colnum < 0) return null;

            if ((row = sheet.getRow(rownum)) == null)
                row = sheet.createRow(rownum);
            if ((cell = row.getCell(colnum)) == null)
                cell = row.createCell(colnum);
            return cell;
        }

        @Override
        public String toString() {
            return cellRangeAddress.formatAsString(sheet.getSheetName(), true);
        }

        @Override
        public Iterator<Row> iterator() {
            return new Iterator<Row>() {
                private final int last = (getLastRow() == -1 ? sheet.getLastRowNum() : getLastRow());
                private int rownum = (getFirstRow() == -1 ? 0 : getFirstRow());
                private Row row;

                @Override
                public boolean hasNext() {
                    while (rownum <= last)
                        if ((row = sheet.getRow(rownum++)) != null) return true;
                    return false;
                }

                @Override
                public Row next() {
                    if (row != null)
                        return validColumnIndex
                                ? new RowRange(row, cellRangeAddress, ssvLastColumnIndex)
                                : row;

                    throw new NoSuchElementException();
                }
            };
        }

        public String getOriginal() {
            return original;
        }

        public Sheet getSheet() {
            return sheet;
        }

        public CellRangeAddress getCellRangeAddress() {
            return cellRangeAddress;
        }

        public Name getName() {
            return name;
        }

        public boolean isValidColumnIndex() {
            return validColumnIndex;
        }
    }

    File getFile() {
        return file;
    }

}
