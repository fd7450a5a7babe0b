/*
 * Builds fixed-width text table rows from named row templates. In a template, '+' marks column
 * borders: text before the first '+' becomes a blank prefix, and each gap between two consecutive
 * '+' becomes a cell as wide as the gap. doTxtSetTrafaret stores a template under a name,
 * doTxtSetColumn fills one 1-based cell with text and an alignment code, and doTxtGetOutString
 * renders the row. Rendering wraps cell text over as many CRLF-ended lines as the tallest cell
 * needs. Cell values stay in the template until it is replaced or clear empties the map.
 */
package ru.ixravik.delta.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixravik.delta.core.utils.StringUtils;

// Форматирование строк
class PsdTxtFormatter {

	private enum Align {
		LEFT,
		RIGHT,
		CENTER;
		
		/**
		 * Code 1 gives RIGHT, 2 gives CENTER, and any other value, 0 included, gives LEFT.
		 */
		static Align valueOf(int align) {
			switch (align) {
			case 1: return RIGHT;
			case 2: return CENTER;
			default: return LEFT;
			}
		}
		
		/**
		 * The ordinals match the codes above (LEFT 0, RIGHT 1, CENTER 2) and are passed to
		 * StringUtils.pad.
		 */
		int getCode() {
			return ordinal();
		}
	}
	
	private static class Cell {

		private final int maxlen;

		private String [] strings; 
		private Align align;

		Cell(int maxlen) {
			this.maxlen = maxlen;
		}
		
		void setValue(String text, int align) {
			// Each backslash-t pair becomes three spaces; a zero-width cell keeps the whole text
			// as a single line.
			if (maxlen>0)
				strings = StringUtils.split(text.replace("\\t", "   "), maxlen);
			else
				strings = new String[] {text.replace("\\t", "   ")};
			this.align = Align.valueOf(align);
		}
		
		int getLineCount() {
			if (strings!=null)
				return strings.length;
			return 0;
		}
		
		String getPaddedLine(int index) {
			if (strings!=null && index<strings.length)
				return StringUtils.pad(strings[index], maxlen, align.getCode());
			// Unset cells and cells with fewer lines give a blank line of the cell's full width.
			return StringUtils.pad("", maxlen, Align.LEFT.getCode());
		}
	}
	
	private static class RowTrafaret {

		private final String trafaret;
		private final String prefix;
		private final Cell [] cells;
		
		RowTrafaret(String trafaret) {
			this.trafaret = trafaret;
			// Example "  +abc+de+": the first '+' is at 2, giving a two-space prefix and cells of
			// widths 3 and 2; text after the last '+' is ignored.
			int i = trafaret.indexOf('+');
			// With no '+' the row has no cells, so setColumnValue always throws and output is only
			// the delimiter line.
			if (i==-1) {
				prefix = "";
				cells = new Cell [0];
				return;
			}
			int last = i;
			prefix = StringUtils.pad("", i, Align.LEFT.getCode());
			List<Cell> cellList = new ArrayList<>(16);
			while((i=trafaret.indexOf('+', last+1))!=-1) {
				cellList.add(new Cell(i-last-1));
				last = i;
			}
			cells = cellList.toArray(new Cell[cellList.size()]);
		}

		public String getTrafaret() {
			return trafaret;
		}
		
		void setColumnValue(int colnum, String text, int align) {
			if (colnum<1 || colnum>cells.length)
				throw new IllegalArgumentException("Неверный номер столба: "+colnum);
			cells[colnum-1].setValue(text, align);
		}
		
		String getOutString(char delimiter) {
			// Starting at 1 means a row with no values still renders one line.
			int lineCount = 1;
			for (Cell cell : cells)
				lineCount = Math.max(lineCount, cell.getLineCount());
			StringBuilder sb = new StringBuilder();
			for (int lineIndex = 0; lineIndex<lineCount; lineIndex++) {
				// Each line is prefix, delimiter, then every cell followed by a delimiter: the
				// template above with '|' and values "abc", "de" gives "  |abc|de|" plus CRLF.
				sb.append(prefix).append(delimiter);
				for (Cell cell : cells)
					sb.append(cell.getPaddedLine(lineIndex)).append(delimiter);
				sb.append('\r').append('\n');
			}
			return sb.toString();
		}
		
	}
	
	private final Map<String, RowTrafaret> rowTrafaretMap = new HashMap<>();
	
	void clear() {
		// Drops all templates together with their cell values.
		if (rowTrafaretMap!=null) 
			rowTrafaretMap.clear();
	}

	String getTrafaret(String trafaretName) {
		RowTrafaret rowTrafaret = rowTrafaretMap.get(trafaretName);
		if (rowTrafaret==null)
			throw new IllegalArgumentException("Неизвестное имя трафарета строки: "+trafaretName);
		return rowTrafaret.getTrafaret();
	}
	
	private void setTrafaret(String trafaretName, String str) {
		rowTrafaretMap.put(trafaretName, new RowTrafaret(str));
	}
	
	private void setColumn(String trafaretName, int colnum, String text, int align) {
		RowTrafaret rowTrafaret = rowTrafaretMap.get(trafaretName);
		if (rowTrafaret==null)
			throw new IllegalArgumentException("Неизвестное имя трафарета строки: "+trafaretName);
		rowTrafaret.setColumnValue(colnum, text, align);
	}
	
	private String getOutString(String trafaretName, String delimiter) {
		RowTrafaret rowTrafaret = rowTrafaretMap.get(trafaretName);
		if (rowTrafaret==null)
			throw new IllegalArgumentException("Неизвестное имя трафарета строки: "+trafaretName);
		// An empty delimiter falls back to '|'; otherwise only its first character is used.
		return rowTrafaret.getOutString(delimiter.isEmpty()?'|':delimiter.charAt(0));
	}

	String doTxtSetTrafaret(List<String> pars) throws IllegalArgumentException {
		setTrafaret(pars.get(0), pars.get(1));
		return "";
	}

	String doTxtSetColumn(List<String> pars) throws IllegalArgumentException {
		// Column number and alignment are parsed with Integer.parseInt, so non-numeric text throws
		// NumberFormatException.
		setColumn(pars.get(0), Integer.parseInt(pars.get(1)), pars.get(2), Integer.parseInt(pars.get(3)));
		return "";
	}

	String doTxtGetOutString(List<String> pars) throws IllegalArgumentException {
		return getOutString(pars.get(0), pars.get(1));
	}

}
