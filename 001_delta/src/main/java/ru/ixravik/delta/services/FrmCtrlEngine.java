/*
 * Stores and reads control protocols for a form, keyed by form code, date, BIK and section key.
 * The public save parses protocol text into rows of status, error number, text and group. In one
 * transaction it deletes the previous protocol for that key, inserts one FRM_CTRL header row and
 * batches FRM_CTRL_DATA rows under the header's id. get walks the header rows for a form, date and
 * BIK and streams each header's data rows into a consumer chosen per header. Header ids come from
 * a counter shared across the process, read once from the table's maximum id.
 */
package ru.ixravik.delta.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.data.FormStatus;
import ru.ixravik.delta.core.data.ProtocolControlStatus;

public class FrmCtrlEngine {
	private static final Logger log = LoggerFactory.getLogger(FrmCtrlEngine.class);
	/**
	 * Stored in KEY_R in place of an empty section key. get maps it back to "", and the delete SQL
	 * repeats the same literal, so all three must agree.
	 */
	private static final String EMPTY_SEGMENT = "$empty$";
	/**
	 * Starting value of the batchSize countdown. With the post-decrement check in the row writer,
	 * each flush sends 101 rows.
	 */
	private static final long BATCH_SIZE = 100;
	private static final int MAX_TEXT_LENGTH = 2000;
	/**
	 * Last issued header id, shared by every instance in the process; -1 means it has not yet been
	 * read from the database.
	 */
	private static int frmCtrlId = -1;
	private final String code;
	private final String date;
	private final String bik;
	private final String key_r;
	private final Date dateProtocol;
	/**
	 * Rolled up per line: any ERROR makes it RED, and a WARNING makes it YELLOW unless it is
	 * already RED.
	 */
	private FormStatus formStatus = FormStatus.GREEN;
	private Connection connection;
	/**
	 * Created together with the header row on the first stored line; null means nothing has been
	 * inserted yet.
	 */
	private PreparedStatement stmrIFrmCtrlData;
	private Set<Integer> hashValues;
	private Long currId;
	/**
	 * Rows left before the next automatic flush. It equals BATCH_SIZE only when no rows are
	 * pending.
	 */
	private long batchSize = BATCH_SIZE;
	/**
	 * Parse state shared between the line parser and the row writer: group holds for all lines of
	 * one value, while status, errno and errtxt are overwritten for each line.
	 */
	private String group;
	private ProtocolControlStatus status;
	private String errno;
	private String errtxt;

	/**
	 * An empty key is stored as the marker. A fresh instance then replaces any earlier protocol
	 * for the same code, date, BIK and key.
	 */
	public static void save(
			String code,
			String date,
			String bik,
			String key_r,
			Date dateProtocol,
			List<String> values
	) throws SQLException {
		( new FrmCtrlEngine(
				code, date, bik, key_r.isEmpty() ? EMPTY_SEGMENT : key_r, dateProtocol
		) ).save(values);
	}

	/**
	 * Получение данных по форме для даты и бика, записи читаются последовательно,
	 * в лямбда-функцию передаются ключ раздела и дата протокола
	 * @param code код формы
	 * @param date ист.дата
	 * @param bik бик
	 * @param data функция для обработки записей
	 * @throws SQLException при возникновении ошибок
	 */
	public static void get(
			final String code,
			final String date,
			final String bik,
			final BiFunction<String,String,ConsumerCtrlData> data
	) throws SQLException {
		get(code, date, bik, data, false);
	}

	/**
	 * Opens its own connection and closes it in finally. For each header row the callback gets the
	 * section key and the formatted protocol time, and returns the consumer for that header's data
	 * rows. Those rows are sorted by group and then by descending status, or with order_status by
	 * descending status and then by group.
	 */
	public static void get(
			final String code,
			final String date,
			final String bik,
			final BiFunction<String,String,ConsumerCtrlData> data,
			boolean order_status
	) throws SQLException {
		Connection connection = Config.getConnection();
		try (
				PreparedStatement stmtSFrmCtrl = connection.prepareStatement(
						"select id, key_r, mdate from frm_ctrl where code=? and rdate=? and bik=?"
				);
				PreparedStatement stmtSFrmCtrlData = connection.prepareStatement(
						"select status, errno, errtxt, errgrp from frm_ctrl_data where id=? order by " +
								(order_status ? "status desc, errgrp" : "errgrp, status desc")
				)
		) {
			stmtSFrmCtrl.setString(1, code);
			stmtSFrmCtrl.setString(2, date);
			stmtSFrmCtrl.setString(3, bik);
			ResultSet rsMain = stmtSFrmCtrl.executeQuery();
			if( rsMain.isBeforeFirst() ){
				while( rsMain.next() ){
					String key_r = rsMain.getObject(2, String.class);
					ConsumerCtrlData record = data.apply(
							EMPTY_SEGMENT.equals(key_r) ? "" : key_r,
							SysUtils.dfLOCAL_DATETIME.format(rsMain.getObject(3, Timestamp.class))
					);
					// One data statement serves every header; rebinding the id and executing again
					// replaces the previous result.
					stmtSFrmCtrlData.setInt(1, rsMain.getObject(1, Integer.class));
					ResultSet rsData = stmtSFrmCtrlData.executeQuery();
					while( rsData.next() )
						record.accept(rsData.getInt(1), rsData.getString(2), rsData.getString(3), rsData.getString(4));
				}
			}
		} finally {
			Config.CloseConnection(connection);
		}
	}

	public static void delete(
			String code,
			String date,
			String bik,
			String key_r
	) throws SQLException {
		Connection connection = Config.getConnection();
		try {
			// A null or empty key becomes the marker, which deletes every section for the form,
			// date and BIK.
			delete(
					code,
					date,
					bik,
					key_r != null && !key_r.isEmpty() ? key_r : EMPTY_SEGMENT,
					connection
			);
		} finally {
			Config.CloseConnection(connection);
		}
	}

	public static void delete(
			String code,
			String date,
			String bik,
			String key_r,
			Connection connection
	) throws SQLException {
		// Rows stored with the marker key always match. Otherwise every row matches when key_r is
		// the marker, and only rows with exactly that key match when it is not. For example, key
		// "A" removes rows keyed "A" and "$empty$" but keeps rows keyed "B".
		try( PreparedStatement stmtDFrmCtrl = connection.prepareStatement(
				"delete from FRM_CTRL where CODE=? and RDATE=? and BIK=? "+
				"and (KEY_R='$empty$' or ? in ('$empty$', KEY_R))"
		)) {
			stmtDFrmCtrl.setString(1, code);
			stmtDFrmCtrl.setString(2, date);
			stmtDFrmCtrl.setString(3, bik);
			stmtDFrmCtrl.setString(4, key_r);
			stmtDFrmCtrl.executeUpdate();
		}
	}

	/**
	 * Removes all sections for the form, date and BIK on the caller's connection, without
	 * committing or closing it.
	 */
	public static void delete(
			String code,
			String date,
			String bik,
			Connection connection
	) throws SQLException {
		delete(
				code,
				date,
				bik,
				EMPTY_SEGMENT,
				connection
		);
	}

	/**
	 * Runs the delete and all inserts with auto-commit off, so the old protocol is replaced in one
	 * commit or kept on failure. If no line produces a row, the statement stays null and batchSize
	 * stays at BATCH_SIZE, so the final flush is skipped.
	 */
	private void save(final List<String> values) throws SQLException {
		OperationTime otSaveData = OperationTime.now();
		connection = Config.getConnection();
		connection.setAutoCommit(false);
		try {
			delete(code, date, bik, key_r, connection);
			for(String value: values)
				save(value);
			// Sends the rows added since the last automatic flush.
			if(batchSize != BATCH_SIZE)
				stmrIFrmCtrlData.executeBatch();
			connection.commit();
			otSaveData.finish();
			log.info("saveData: записей={}; время обработки='{}'", values.size(), otSaveData);
		} catch(SQLException e) {
			try {
				connection.rollback();
			} catch(SQLException e1) {
				// A failing rollback is only logged, so the error rethrown is the one from the
				// save.
				log.error( e.getMessage() );
			}
			throw e;
		} finally {
			Config.CloseConnection(connection);
		}
	}

	/**
	 * The first line must hold a rule prefix ending in " - ". A single-line value is itself
	 * stored, with the rule minus the separator as its group: "R1 - (12) Text" gives group "R1",
	 * errno "12" and text "Text". In a multi-line value the first line only forms the group: "R1 -
	 * Checks:" gives group "R1 - Checks", and each later line is parsed and stored under it.
	 */
	private void save(final String value) throws SQLException {
		String[] values = value.trim().split("\n");
		group = null;
		for(int sub=0; sub<values.length; sub++) {
			errtxt = values[sub].stripLeading();
			if( !errtxt.isEmpty() ) {
				if( 0==sub ) {
					int pos = errtxt.indexOf(" - ");
					if( -1 != pos ) {
						pos += 3;
						final String rule;
						// A leading status name is cut off the rule, so the group does not repeat
						// it.
						if( errtxt.startsWith(ProtocolControlStatus.ERROR.getName()) ) {
							rule = errtxt.substring(ProtocolControlStatus.ERROR.getName().length(), pos);
						} else if( errtxt.startsWith(ProtocolControlStatus.WARNING.getName()) ) {
							rule = errtxt.substring(ProtocolControlStatus.WARNING.getName().length(), pos);
						} else {
							rule = errtxt.substring(0, pos);
						}
						// When nothing follows the separator the text stays empty, and the blank
						// check further down keeps this line out of the table.
						if( pos < errtxt.length() ) {
							parse(errtxt.substring(pos));
						} else {
							errtxt = "";
						}
						if (values.length==1) {
							group = rule.substring(0, rule.length() - 3);
						} else {
							group = rule + errtxt;
							if( group.endsWith(":") ) {
								group = group.substring(0, group.length()-1);
							}
							continue;
						}
					} else {
						// A first line without the separator is dropped, and group stays null for
						// the lines after it.
						log.error("Неизвестный формат строки: '{}'", errtxt);
						continue;
					}
				} else {
					parse(errtxt);
				}
				if( formStatus != FormStatus.RED ) {
					if (status == ProtocolControlStatus.ERROR)
						formStatus = FormStatus.RED;
					if (formStatus != FormStatus.RED && formStatus != FormStatus.YELLOW && status == ProtocolControlStatus.WARNING)
						formStatus = FormStatus.YELLOW;
				}
				if( !errtxt.isBlank() ) {
					errtxt = errtxt.trim();
					// The text is trimmed first and then cut to 2000 characters, with a log entry.
					if( errtxt.length() > MAX_TEXT_LENGTH ) {
						log.warn(
								"Строка усечена до {} символов: '{}'",
								MAX_TEXT_LENGTH,
								errtxt
						);
						errtxt = errtxt.substring(0,MAX_TEXT_LENGTH);
					}
					// status is stored by its ordinal, so reordering the ProtocolControlStatus
					// constants changes the meaning of stored rows.
					save(status.ordinal(), errno, errtxt, group);
				} else {
					log.warn(
							"Строка {} '{}' не добавлена в протокол",
							status.toString(),
							value
					);
				}
			}
		}
	}

	/**
	 * Expects non-empty text. A leading '!' or '?' sets ERROR or WARNING; otherwise GetErrStat
	 * decides. An error number is taken from the first () or <> pair, but only if no other
	 * non-blank character comes before an opening bracket. Examples: "!(E5) Bad value" gives
	 * ERROR, errno "E5" and text "Bad value"; "?Check" gives WARNING, no errno and text "Check".
	 */
	private void parse(String codeText) {
		int startPos;
		switch( codeText.charAt(0) ) {
			case '!':
				status = ProtocolControlStatus.ERROR;
				startPos = 1;
				break;
			case '?':
				status = ProtocolControlStatus.WARNING;
				startPos = 1;
				break;
			default:
				status = ProtocolControlStatus.GetErrStat(codeText);
				startPos = 0;
				break;
		}
		int beginIndex=-1, beginIndex2=-1, endIndex=-1, endIndex2=-1;
		boolean bNumber = true;
		// The scan records the first '(' and '<' and their closing brackets. It stops once both
		// pairs are closed, or at the first non-blank character seen before either bracket opens.
		for( int pos=startPos; pos < codeText.length(); pos++ ) {
			char ch = codeText.charAt(pos);
			if ( ch == '(' && beginIndex==-1) {
				beginIndex = pos;
			} else if ( ch == '<' && beginIndex2==-1) {
				beginIndex2 = pos;
			} else if ( ch == ')' && beginIndex!=-1 && endIndex==-1) {
				endIndex = pos;
				// если открыта <> и она закрылась раньше
				if( endIndex2 != -1 ) {
					break;
				}
			} else if ( ch == '>' && beginIndex2!=-1 && endIndex2==-1) {
				endIndex2 = pos;
				// если открыта () и она закрылась раньше
				if ( endIndex != -1 ) {
					break;
				}
			} else if ( ch != ' ' && ch != '\t' && beginIndex==-1 && beginIndex2==-1 ) {
				bNumber = false;
				break;
			}
		}
		// take whichever enclosure, () or <>, comes first
		if( bNumber ) {
			if( beginIndex < 0 ) {
				if( beginIndex2 >= 0) {
					beginIndex = beginIndex2;
					endIndex = endIndex2;
				}
			} else if( beginIndex2 >= 0 && beginIndex >= beginIndex2 ) {
				beginIndex = beginIndex2;
				endIndex = endIndex2;
			}
		}
		// At least one character is needed between the brackets, so "()" leaves errno null and the
		// text unchanged.
		if (bNumber && beginIndex >= 0 && endIndex >= 0 && endIndex - beginIndex > 1) {
			errno = codeText.substring(++beginIndex, endIndex).trim();
			if( errno.isEmpty() ) {
				errno = null;
			}
			codeText = codeText.substring(endIndex+1).trim();
		} else {
			errno = null;
		}
		// Without an error number the leading '!' or '?' is still on the text and is removed here.
		if( null==errno && 1==startPos ) {
			codeText = codeText.substring(1);
		}
		errtxt = codeText;
	}

	/**
	 * The lock on the class makes all instances share one counter. max(id) is read once per
	 * process; on an empty table getInt turns SQL NULL into 0, so the first id is 1. After that,
	 * ids rise only in memory.
	 */
	private synchronized long nextId() throws SQLException {
		synchronized (FrmCtrlEngine.class) {
			if (frmCtrlId < 0) {
				try (PreparedStatement stmtSELECT = connection.prepareStatement("select max(id) from FRM_CTRL")) {
					ResultSet resList = stmtSELECT.executeQuery();
					resList.next();
					frmCtrlId = resList.getInt(1);
				}
			}
			return ++frmCtrlId;
		}
    }

    private void save(
    		final int status,
    		final String errno,
			final String errtxt,
			final String group
	) throws SQLException {
		// The header row is written only when the first data row arrives, and its id stays bound
		// at parameter 1 for every batched row.
		if( null==stmrIFrmCtrlData ) {
			currId = nextId();
			try (PreparedStatement stmtIFrmCtrl = connection.prepareStatement(
					"insert into FRM_CTRL (CODE, RDATE, BIK, KEY_R, MDATE, ID) " +
							"VALUES (?, ?, ?, ?, ?, ?)")) {
				stmtIFrmCtrl.setString(1, code);
				stmtIFrmCtrl.setString(2, date);
				stmtIFrmCtrl.setString(3, bik);
				stmtIFrmCtrl.setString(4, key_r);
				stmtIFrmCtrl.setTimestamp(5, new Timestamp(dateProtocol.getTime()));
				stmtIFrmCtrl.setLong(6, currId);
				stmtIFrmCtrl.executeUpdate();
			}
			stmrIFrmCtrlData = connection.prepareStatement(
					"insert into FRM_CTRL_DATA (ID, STATUS, ERRNO, ERRTXT, ERRGRP) values (?, ?, ?, ?, ?)"
			);
			stmrIFrmCtrlData.setLong(1, currId);
			hashValues = new HashSet<>();
		}
		// проверка на возможную повторную вставку
		if( !hashValues.add( Objects.hash(status, errno, errtxt, group) ) ) {
			return;
		}
		stmrIFrmCtrlData.setInt(2, status);
		setValueOrNull(3, errno);
		stmrIFrmCtrlData.setString(4, errtxt);
		setValueOrNull(5, group);
		stmrIFrmCtrlData.addBatch();
		// The counter is tested before it is decremented, so a flush happens when it was already
		// 0, and the counter is then reset.
		if( batchSize--==0 ) {
			stmrIFrmCtrlData.executeBatch();
			batchSize = BATCH_SIZE;
		}
	}

	private void setValueOrNull(final int index, final String value) throws SQLException {
		if( null==value )
			stmrIFrmCtrlData.setNull(index, Types.VARCHAR);
		else
			stmrIFrmCtrlData.setString(index, value);
	}

	private FrmCtrlEngine(
			final String code,
			final String date,
			final String bik,
			final String key_r,
			final Date dateProtocol
	) {
    	this.code = code;
		this.date = date;
		this.bik = bik;
		this.key_r = key_r;
		this.dateProtocol = dateProtocol;
	}

	/**
	 * Receives one FRM_CTRL_DATA row: the status ordinal, error number, text and group.
	 */
	@FunctionalInterface
	public interface ConsumerCtrlData {
    	void accept(int status, String errno, String errtxt, String errgrp);
	}

}
