/*
 * Wraps a POI row so that reads see only cells whose column falls within the range's column
 * window. getCell, cellIterator and the first and last cell numbers filter by that window.
 * getPhysicalNumberOfCells counts through the filtered iterator. Creating, removing and shifting
 * cells, height and style go straight to the wrapped row without any filtering.
 */
package ru.ixravik.delta.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Строка Excel, ограниченная столбцами диапазона: ячейки вне столбцов диапазона не видны.
 * Остальные операции передаются исходной строке.
 */
class RowRange implements Row {
    private final Row row;
    private final int firstColumn;
    private final int lastColumn;

    /**
     * @param row исходная строка
     * @param cellRangeAddress диапазон; столбец -1 означает границу листа
     * @param lastColumnIndex последний столбец листа для данной версии Excel
     */
    RowRange(final Row row, final CellRangeAddress cellRangeAddress, final int lastColumnIndex) {
        this.row = row;
        // A range covering whole rows has column -1 on both sides, which becomes columns 0 through
        // lastColumnIndex.
        this.firstColumn = cellRangeAddress.getFirstColumn() == -1 ? 0 : cellRangeAddress.getFirstColumn();
        this.lastColumn = cellRangeAddress.getLastColumn() == -1 ? lastColumnIndex : cellRangeAddress.getLastColumn();
    }

    private boolean inRange(final int column) {
        return column >= firstColumn && column <= lastColumn;
    }

    @Override
    public Cell createCell(int column) {
        // Creation is not limited to the window: a cell created at an outside column is stored in
        // the row, but getCell will still return null for it.
        return row.createCell(column);
    }

    @Override
    public Cell createCell(int column, CellType type) {
        return row.createCell(column, type);
    }

    @Override
    public void removeCell(Cell cell) {
        row.removeCell(cell);
    }

    @Override
    public void setRowNum(int rowNum) {
        row.setRowNum(rowNum);
    }

    @Override
    public int getRowNum() {
        return row.getRowNum();
    }

    @Override
    public Cell getCell(int cellnum) {
        // Columns outside the window read as missing even if the row has a cell there.
        return inRange(cellnum) ? row.getCell(cellnum) : null;
    }

    @Override
    public Cell getCell(int cellnum, MissingCellPolicy policy) {
        // Out-of-window columns return null whatever the policy, so even a create-blank policy
        // creates nothing there.
        return inRange(cellnum) ? row.getCell(cellnum, policy) : null;
    }

    @Override
    public short getFirstCellNum() {
        final short first = row.getFirstCellNum();
        // For a row with cells in columns 1..5 (first 1, last cell num 6) and a window 3..4, this
        // gives max(1, 3) = 3. The window 7..9 gives -1 because 1 is not past 9 but the first test
        // fails on 1 > 9 only when the row starts right of the window; here 6 <= 7 triggers
        // instead.
        if (first == -1 || first > lastColumn || row.getLastCellNum() <= firstColumn) {
            return -1;
        }
        return (short) Math.max(first, firstColumn);
    }

    @Override
    public short getLastCellNum() {
        final short last = row.getLastCellNum();
        if (getFirstCellNum() == -1) {
            return -1;
        }
        // Keeps POI's one-past-the-end convention: for cells in columns 1..5 and window 3..4 the
        // result is min(6, 5) = 5.
        return (short) Math.min(last, lastColumn + 1);
    }

    @Override
    public int getPhysicalNumberOfCells() {
        int count = 0;
        // Counts only the in-window cells that the filtered iterator yields.
        for (Iterator<Cell> iterator = cellIterator(); iterator.hasNext(); iterator.next()) {
            count++;
        }
        return count;
    }

    @Override
    public void setHeight(short height) {
        row.setHeight(height);
    }

    @Override
    public void setZeroHeight(boolean zHeight) {
        row.setZeroHeight(zHeight);
    }

    @Override
    public boolean getZeroHeight() {
        return row.getZeroHeight();
    }

    @Override
    public void setHeightInPoints(float height) {
        row.setHeightInPoints(height);
    }

    @Override
    public short getHeight() {
        return row.getHeight();
    }

    @Override
    public float getHeightInPoints() {
        return row.getHeightInPoints();
    }

    @Override
    public boolean isFormatted() {
        return row.isFormatted();
    }

    @Override
    public CellStyle getRowStyle() {
        return row.getRowStyle();
    }

    @Override
    public void setRowStyle(CellStyle style) {
        row.setRowStyle(style);
    }

    @Override
    public Iterator<Cell> cellIterator() {
        // The iterator walks a list built at call time, so cells added to the row afterwards are
        // not visited.
        final List<Cell> cells = new ArrayList<>();
        for (Iterator<Cell> iterator = row.cellIterator(); iterator.hasNext(); ) {
            final Cell cell = iterator.next();
            if (inRange(cell.getColumnIndex())) {
                cells.add(cell);
            }
        }
        return cells.iterator();
    }

    @Override
    public Sheet getSheet() {
        return row.getSheet();
    }

    @Override
    public int getOutlineLevel() {
        return row.getOutlineLevel();
    }

    @Override
    public void shiftCellsRight(int firstShiftColumnIndex, int lastShiftColumnIndex, int step) {
        row.shiftCellsRight(firstShiftColumnIndex, lastShiftColumnIndex, step);
    }

    @Override
    public void shiftCellsLeft(int firstShiftColumnIndex, int lastShiftColumnIndex, int step) {
        row.shiftCellsLeft(firstShiftColumnIndex, lastShiftColumnIndex, step);
    }
}
