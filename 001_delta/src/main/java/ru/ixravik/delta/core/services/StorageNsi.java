/*
 * Streams the result of an NSI query as semicolon-separated UTF-8 text. The constructor runs the
 * query and fills the buffer with a header line of lowercase column labels, and read hands out the
 * buffer byte by byte. When the buffer is used up, read0 renders the next row into the same buffer
 * and read returns a line feed ending the previous line, so one line is produced at a time. After
 * the last row, read0 leaves length at 0, the final line feed is sent, and every later read
 * returns -1. The result set stays open until close.
 */
package ru.ixravik.delta.core.services;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.Statistic;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.MetaDAO;

class StorageNsi extends InputStream {
	private static final Logger log = LoggerFactory.getLogger(StorageNsi.class);

	private static final char   CHAR_SEPARATOR = 0x3b; // ;
	private static final char   CHAR_MASK = 0x22; // "
	private static final String S_MASK = String.valueOf(CHAR_MASK);
	private static final String S_MASK_DOUBLED = S_MASK.repeat(2);
	private static final int BUFFER_INITIAL_SIZE = 1024;
	private static final int BUFFER_RESIZE_PERCENT = 20;
	/**
	 * With 20 percent this is 5, so each growth adds a fifth of the size.
	 */
	private static final int BUFFER_RESIZE_SCALE = 100 / BUFFER_RESIZE_PERCENT;
	private static final int BUFFER_RESIZE_MULTIPLICITY = 2 * (int) Statistic.BYTE_SIZE;

	private final DateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * When set, VARCHAR columns are read with getBytes instead of converting getObject through
	 * toString and UTF-8.
	 */
	private final boolean SUPPORTS_GET_BYTES_NSI = Config.getSupportGetBytesNsi();

	private final String sql;
	private final OperationTime ot = OperationTime.now();
	private final ResultSet rs;
	private final int columnCount;
	/**
	 * True for VARCHAR columns, whose values are scanned for characters that need quoting.
	 */
	private final boolean[] columnText;
	private byte[] buffer;
	private int pos = 0;
	/**
	 * Number of valid bytes in buffer, with pos indexing the next byte to return; 0 means no rows
	 * are left.
	 */
	private int length = -1;
	/**
	 * Counts line feeds returned, one per line including the header.
	 */
	private int records = 0;

	StorageNsi(String sql, Object... params) throws SQLException {
		this.sql = sql;
		rs = MetaDAO.freeQueryNSIR(sql, params);
		ResultSetMetaData rsMetaData = rs.getMetaData();

		StringBuilder sb = new StringBuilder(128);
		columnCount = rsMetaData.getColumnCount();
		columnText = new boolean[columnCount];
		for (int colnum = 1; colnum <= columnCount; colnum++) {
			if (colnum != 1) {
				sb.append(CHAR_SEPARATOR);
			}
			sb.append(rsMetaData.getColumnLabel(colnum).toLowerCase());
			columnText[colnum - 1] = rsMetaData.getColumnType(colnum) == Types.VARCHAR;
		}
		byte[] value = sb.toString().getBytes(SysUtils.csUTF8);
		// The buffer starts at 1024 bytes, or larger with headroom for a long header.
		buffer = new byte[Math.max(BUFFER_INITIAL_SIZE, newSize(value.length))];
		System.arraycopy(value, 0, buffer, 0, length = value.length);
	}

	@Override
	public int read() throws IOException {
		if (length == 0) {
			return -1;
		} else if (pos < length) {
			return buffer[pos++] & 0xff;
		} else {
			read0();
			records++;
			// The line feed is returned even when read0 found no row, which closes the last line;
			// the next call then sees length 0.
			return 0xa; // LF == '\n'
		}
	}

	@Override
	public void close() throws IOException {
		MetaDAO.Close(rs);
		if (log.isDebugEnabled()) {
			log.debug("storage.nsi: передано {} записей за {}; {}", records, ot.toString(), sql);
		}
	}

	private void read0() throws IOException {
		try {
			// Because length is reset before the loop, read returns -1 after this call when no row
			// is left.
			length = 0;
			while (rs.next()) {
				for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
					boolean b_text = columnText[columnIndex - 1];
					byte[] value = null;
					String s_value = null;
					if (b_text) {
						if (SUPPORTS_GET_BYTES_NSI) {
							value = rs.getBytes(columnIndex);
						} else {
							Object obj = rs.getObject(columnIndex);
							// Keeps the string so that a value with quotes need not be decoded
							// back from bytes.
							value = (obj != null) ? (s_value = obj.toString()).getBytes(SysUtils.csUTF8) : null;
						}
					} else {
						Object obj = rs.getObject(columnIndex);
						if (obj != null) {
							if (obj instanceof BigDecimal) {
								// toPlainString avoids exponent notation, e.g. 1E+3 is written as
								// 1000.
								value = ((BigDecimal) obj).toPlainString().getBytes(SysUtils.csUTF8);
							} else if (obj instanceof Date) {
								value = DATEFORMAT.format((Date) obj).getBytes(SysUtils.csUTF8);
							} else {
								// Other types are written through toString and treated as text, so
								// they are checked for quoting.
								value = (s_value = obj.toString()).getBytes(SysUtils.csUTF8);
								b_text = true;
							}
						}
					}
					if (value != null) {
						boolean mask = false;
						// A value containing the separator, a quote or a line feed is wrapped in
						// quotes, and every quote inside is doubled, e.g. a;b becomes "a;b" and
						// a"b becomes "a""b". The scan can stop at the first quote because quoting
						// is then certain.
						if (b_text) { // только текст: проверить
							boolean mask_doubled = false;
							boolean newline = false;
							for (byte code : value) {
								if (!mask && code == CHAR_SEPARATOR) {
									mask = true;
								} else if (!mask_doubled && code == CHAR_MASK) {
									mask_doubled = true;
									mask = true;
									break;
								} else if (!newline && code == 10) { // '\n'
									newline = true;
									mask = true;
									if (mask_doubled) {
										break;
									}
								}
							}
							if (mask_doubled) { // кавычки удваиваются
								if (s_value == null) {
									s_value= new String(value, SysUtils.csUTF8);
								}
								value = s_value.replace(S_MASK, S_MASK_DOUBLED).getBytes(SysUtils.csUTF8);
							}
						}
						// Reserves room for the value, the separator and, when quoted, both
						// quotes, so the writes below stay inside the buffer.
						int new_length = length + value.length + (mask ? 3 : 1); // CHAR_SEPARATOR и обе CHAR_MASK
						if (new_length > buffer.length) { // при чтении обеспечиваем запас буфера, чтобы в одном запросе можно было вернуть ровно одну строку
							// The buffer only grows and is reused for every following row.
							buffer = Arrays.copyOf(buffer, newSize(new_length));
							log.debug("new buffer size {}", buffer.length);
						}
						if (mask) {
							buffer[length++] = CHAR_MASK;
						}
						System.arraycopy(value, 0, buffer, length, value.length);
						length += value.length;
						if (mask) {
							buffer[length++] = CHAR_MASK;
						}
					}
					// A null value writes nothing, so it appears as an empty field between
					// separators.
					if (columnIndex != columnCount) {
						buffer[length++] = CHAR_SEPARATOR;
					}
				}

				// A row of n columns that are all null or empty writes only n-1 separators, e.g.
				// ;; for three columns; that is shorter than n, so the row is dropped and the next
				// one is read.
				if (length >= columnCount) { // есть непустые колонки; если все пустые, ничего не возвращаем, а ищем дальше непустые строки
					pos = 0;
					return;
				} else {
					length = 0;
				}
			}
		} catch (Exception e) {
			log.error(StackTrace.getPrintStackTrace(e, getClass()));
			throw new IOException(e);
		}
	}

	/**
	 * Adds a fifth of size and rounds up to the next multiple of BUFFER_RESIZE_MULTIPLICITY
	 * strictly above that sum, e.g. size 1000 gives 1200 and then the first multiple above 1200.
	 */
	private static int newSize(int size) {
		return ((size / BUFFER_RESIZE_SCALE + size) / BUFFER_RESIZE_MULTIPLICITY + 1) * BUFFER_RESIZE_MULTIPLICITY;
	}
}
