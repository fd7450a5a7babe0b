/*
 * Static JDBC access layer for two databases, chosen by a boolean flag: true uses the connections
 * from Config.getConnection, false uses the "NSI" ones. Materialised reads go through the private
 * query method, which uses DbUtils QueryRunner and opens and closes one connection per call.
 * Streaming reads go through freeQueryR, which leaves the connection and statement open and
 * records them in resultSetConnections, so every caller must hand the ResultSet to Close in a
 * finally block. The table-specific methods and queryByRow build on these two paths; queryByRow
 * picks the database from a cached table list that a metadata-change notification resets. Most
 * methods log SQL errors and return null, an empty value or a default instead of throwing;
 * execute, update and queryByRow let SQLException propagate.
 */
package ru.ixravik.delta.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.ArrayMap;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.common.utulity.DbType;
import ru.ixravik.delta.core.data.Triple;
import ru.ixravik.delta.core.services.ConfigX;
import ru.ixravik.delta.exception.StopQueryException;
import ru.ixravik.delta.psd.db.service.RegExService;
import ru.ixravik.delta.query.CLOBSupport;
import ru.ixravik.delta.query.ResultSetHandlerMatrix;
import ru.ixravik.delta.query.ResultSetHandlerSet;

/**
 * All members are static, so the caches held here (parsed dates, OKUD codes, table list, open
 * result sets) are shared by every caller for the life of the class.
 */
public class MetaDAO {
	
	private final static Logger log = LoggerFactory.getLogger(MetaDAO.class);

	/**
	 * Used only by modifySelect to rewrite SQL for the database type of the target connection.
	 */
	private final static RegExService regExService = new RegExService();

	/**
	 * Uses two round trips: a count with the same filter sizes the matrix, then the rows fill it
	 * as count×3 cells of STRCODE, KEY_R and VAL. The count is narrowed to int.
	 */
	public static String[][] queryLdvFinDatalByBikAndDateAndCode(final StoreDataModel sdm, final String code) {
		long count = MetaDAO.queryCountLdvFinDatalByBikAndDateAndCode(sdm, code);
		return MetaDAO.query( 
				true, 
				"select STRCODE, KEY_R, VAL from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE=?", 
				new ResultSetHandlerMatrix((int) count, 3), 
				new Object[] { sdm.getKdsInt(), sdm.getDtAsDate(), code });
	}

	/**
	 * Streams matching rows to the consumer and skips rows whose VAL is null. SQL errors are
	 * logged and not rethrown. Close in finally releases the connection that freeQueryR kept open.
	 */
	public static void queryLdvFinDatalByBikAndDateAndCode(final StoreDataModel sdm, final String code, final ConsumerStrcodeKeyrVal consumer) {
		ResultSet resultSet = null;
		try {
			resultSet = MetaDAO.freeQueryR(
					"select STRCODE, KEY_R, VAL from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE=?", 
					sdm.getKdsInt(), sdm.getDtAsDate(), code);
			// The CLOB flag is checked once, outside the loop. When it is set, VAL is read as an
			// object and converted by CLOBSupport.getCLOB; otherwise getString is used.
			if (CLOBSupport.getCLOB_SUPPORTED()) {
				String val;
				while (resultSet.next()) {
					if ((val = CLOBSupport.getCLOB(resultSet.getObject(3))) != null) {
						consumer.accept(resultSet.getString(1), resultSet.getString(2), val);
					}
				}
			} else {
				String val;
				while (resultSet.next()) {
					if ((val = resultSet.getString(3)) != null) {
						consumer.accept(resultSet.getString(1), resultSet.getString(2), val);
					}
				}
			}
		} catch (SQLException e) {
			log.error(StackTrace.getPrintStackTrace(e, MainLogic.class));
		} finally {
			MetaDAO.Close(resultSet);
		}
	}

	/**
	 * Same filter without VAL. No row is filtered out, so the consumer may receive null STRCODE or
	 * KEY_R.
	 */
	public static void queryLdvFinDatalByBikAndDateAndCode(final StoreDataModel sdm, final String code, final ConsumerStrcodeKeyr consumer) {
		ResultSet resultSet = null;
		try {
			resultSet = MetaDAO.freeQueryR(
					"select STRCODE, KEY_R from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE=?", 
					sdm.getKdsInt(), sdm.getDtAsDate(), code);
			while (resultSet.next()) {
				consumer.accept(resultSet.getString(1), resultSet.getString(2));
			}
		} catch (SQLException e) {
			log.error(StackTrace.getPrintStackTrace(e, MainLogic.class));
		} finally {
			MetaDAO.Close(resultSet);
		}
	}
	
	/**
	 * Duplicates are removed by the SQL distinct and again by the Set. The result is null on an
	 * SQL error because query returns null for non-list handlers.
	 */
	public static Set<String> queryKEYRinLdvFinDatalByBikAndDateAndCode(final StoreDataModel sdm, final String code) {
		return MetaDAO.queryStringSet( 
				"select distinct KEY_R from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE=?", 
				sdm.getKdsInt(), sdm.getDtAsDate(), code);
	}

	/**
	 * Returns -1 when the count cannot be read. A real count is never negative, so -1 marks
	 * failure.
	 */
	public static long queryCountLdvFinDatalByBikAndDateAndCode(final StoreDataModel sdm, final String code) {
		return MetaDAO.queryLong( 
				"select count(*) from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE=?", 
				sdm.getKdsInt(), sdm.getDtAsDate(), code);
	}
	
	/**
	 * Selects the row version in effect on dt: the greatest B_DATE not after dt. Example: versions
	 * start on day 1 and day 60 and dt is day 45, so the day-1 row is returned. dt is parsed by
	 * toDateSql; text it cannot parse gives null.
	 */
	public static Map<String, Object> getColumnFromLdvFinApplByCodeAndBdate(String code, String dt) {
		try {
			return MetaDAO.queryMap( 
					"select * from LDV_FIN_APPL where CODE=? and B_DATE=(select max(B_DATE) from LDV_FIN_APPL where CODE=? and b_date<=?)", 
					code, code, toDateSql(dt 
					));
		} catch (ParseException e) {
			log.error("getColumnFromLdvFinApplByCodeAndBdate: dt={}; {}", dt, e.getMessage());
			return null;
		}
	}

	/**
	 * Finds the latest DCLOSE strictly before dt among rows for bs with OPEN_ 0 or 2, and returns
	 * every such row sharing that DCLOSE. An SQL error gives an empty list.
	 */
	public static List<Map<String, Object>> getBSfromSVSPR(String bs, Date dt) {
		return MetaDAO.queryMapList( 
				"select AP, AREA, DCLOSE from SVSPR_APR where DCLOSE=(select max(DCLOSE) from SVSPR_APR where BS2=? and DCLOSE<? and (OPEN_=0 or OPEN_=2)) and BS2=? and (OPEN_=0 or OPEN_=2)", 
				bs, dt, bs);
	}
	
	/**
	 * max() yields one row holding null when nothing precedes dt, and query also returns null on
	 * error; both cases fall back to defaultResult. The date is otherwise rendered with
	 * dfUTC_DATE. The generic return type is inferred as Timestamp here, so a driver returning
	 * another type would fail with a ClassCastException.
	 */
	public static String getDateFromLdvFinDatalByCodeAndBdate(String code, Date dt, int kod, String defaultResult) {
		Timestamp timestamp = MetaDAO.query(
				"select max(DATE_) from LDV_FIN_DATAL where BIK=? and CODE=? and DATE_<?", 
				kod, code, dt);
		return timestamp != null ? SysUtils.dfUTC_DATE.format(timestamp) : defaultResult;
	}

	/**
	 * Rows come ordered by STRCODE, and rows with a null VAL are skipped. CLOB handling matches
	 * the three-column variant above.
	 */
	public static void queryLdvFinDatalByBikAndDateAndCodeAndKeyR(final StoreDataModel sdm, final String code, final String keyr, final ConsumerStrcodeVal consumer) {
		ResultSet resultSet = null;
		try {
			resultSet = MetaDAO.freeQueryR(
					"select STRCODE, VAL from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE=? and KEY_R=? ORDER BY STRCODE", 
					sdm.getKdsInt(), sdm.getDtAsDate(), code, keyr);
			if (CLOBSupport.getCLOB_SUPPORTED()) {
				String val;
				while (resultSet.next()) {
					if ((val = CLOBSupport.getCLOB(resultSet.getObject(2))) != null) {
						consumer.accept(resultSet.getString(1), val);
					}
				}
			} else {
				String val;
				while (resultSet.next()) {
					if ((val = resultSet.getString(2)) != null) {
						consumer.accept(resultSet.getString(1), val);
					}
				}
			}
		} catch (SQLException e) {
			log.error(StackTrace.getPrintStackTrace(e, MainLogic.class));
		} finally {
			MetaDAO.Close(resultSet);
		}
	}
	
	/**
	 * Returns "" both when no row matches and when the query fails.
	 */
	public static String getValFromLdvFinDatal(final StoreDataModel sdm, final String code, final String strcode, final String keyr) {
		return MetaDAO.queryString(
				"select VAL from LDV_FIN_DATAL where BIK=? and DATE_=? and CODE=? and STRCODE=? and KEY_R=?", 
				sdm.getKdsInt(), sdm.getDtAsDate(), code, strcode, keyr);
	}
	
	/**
	 * Uses the same effective-version rule as getColumnFromLdvFinApplByCodeAndBdate but returns
	 * only ADD_INFO. The result is "" on unparsable dt, a missing row or an SQL error.
	 */
	public static String getAddInfoFromLdvFinApplByCodeAndBdate(String code, String dt) {
		try {
			return MetaDAO.queryString( 
					"select ADD_INFO from LDV_FIN_APPL where CODE=? and B_DATE=(select max(B_DATE) from LDV_FIN_APPL where CODE=? and b_date<=?)", 
					code, code, toDateSql(dt));
		} catch (ParseException e) {
			log.error("getAddInfoFromLdvFinApplByCodeAndBdate: dt={}; {}", dt, e.getMessage());
			return "";
		}
	}
	
	/**
	 * Runs caller-supplied SQL against the psd database. SQL without "=?" may be rewritten by
	 * modifySelect first.
	 */
	public static List<Map<String, Object>> executeCbcQuery(String sql, Object[] params) {
		return MetaDAO.queryMapList(sql, params);
	}

	/**
	 * For each STRCODE of code, only the version with the latest B_DATE not after dt is kept. Rows
	 * named '$empty$' are excluded and the rest arrive in AORDER order.
	 */
	public static void queryLdvFinStringForSkbArray(final Date dt, final String code, final ConsumerStrcode consumer) {
		ResultSet resultSet = null;
		try {
			resultSet = MetaDAO.freeQueryR(
					"select STRCODE from LDV_FIN_STRING d1 where CODE=? and NAME != '$empty$' and B_DATE=(select max(B_DATE) from LDV_FIN_STRING d2 where d2.CODE=d1.CODE and d2.STRCODE=d1.STRCODE and B_DATE<=?) order by AORDER", 
					code, dt);
			while (resultSet.next()) {
				consumer.accept(resultSet.getString(1));
			}
		} catch (SQLException e) {
			log.error(StackTrace.getPrintStackTrace(e, MainLogic.class));
		} finally {
			MetaDAO.Close(resultSet);
		}
	}
	
	/**
	 * Errors are logged inside the streaming overload, so a failure yields whatever rows were
	 * collected so far, possibly an empty list.
	 */
	public static List<String> queryLdvFinStringForSkbArray(final Date dt, final String code) {
		final List<String> result = new ArrayList<>();
		MetaDAO.queryLdvFinStringForSkbArray(dt, code, new ConsumerStrcode() {
			
			@Override
			public void accept(String strcode) {
				result.add(strcode);
			}
		});
		return result;
	}
	
	/**
	 * Returns null on success or the exception message on any failure, including a non-numeric gr
	 * that fails parseInt. gr "0" selects CALCULATE 0, 1 and 2; "" selects 1 and 2; any other
	 * value must equal CALCULATE.
	 */
	public static String queryCtrlGroup(final String ccode, final String gr, final String dt, final ConsumerLogCtrlData consumer) {
		ResultSet resultSet = null;
		try {
			if (gr.equals("0")) {
				resultSet = MetaDAO.freeQueryR(
						"select SCODE, SDESC, FORM, ADD_INFO from LDV_LOGCTRL_DATA d1 where d1.CCODE=? and B_DATE=(select max(B_DATE) from LDV_LOGCTRL_DATA d2 where d2.CCODE=d1.CCODE and d2.SCODE=d1.SCODE  and B_DATE<=?) and CALCULATE in (0, 1, 2) and DEACTIVATE!=1 order by SCODE", 
						ccode, toDateSql(dt));
			} else if (gr.isEmpty()) {
				resultSet = MetaDAO.freeQueryR(
						"select SCODE, SDESC, FORM, ADD_INFO from LDV_LOGCTRL_DATA d1 where d1.CCODE=? and B_DATE=(select max(B_DATE) from LDV_LOGCTRL_DATA d2 where d2.CCODE=d1.CCODE and d2.SCODE=d1.SCODE  and B_DATE<=?) and CALCULATE in (1, 2) and DEACTIVATE!=1 order by SCODE", 
						ccode, toDateSql(dt)); 
			} else {
				resultSet = MetaDAO.freeQueryR(
						"select SCODE, SDESC, FORM, ADD_INFO from LDV_LOGCTRL_DATA d1 where d1.CCODE=? and B_DATE=(select max(B_DATE) from LDV_LOGCTRL_DATA d2 where d2.CCODE=d1.CCODE and d2.SCODE=d1.SCODE  and B_DATE<=?) and CALCULATE=? and DEACTIVATE!=1 order by SCODE", 
						ccode, toDateSql(dt), Integer.parseInt(gr));
			}
			while (resultSet.next()) {
				consumer.accept(resultSet.getString(1), resultSet.getString(2), resultSet.getString(3), resultSet.getString(4));
			}
		} catch (Exception e) {
			// Logs the current row for diagnosis when debug is on. The cursor may not be on a row,
			// so a failure here is ignored.
			if (resultSet != null && log.isDebugEnabled()) {
				try {
					log.debug("{}; {}; {}; {}", 
							resultSet.getString(1), 
							resultSet.getString(2), 
							resultSet.getString(3), 
							resultSet.getString(4));
				} catch (SQLException ignore) {
					
				}
			}
			log.error("queryCtrlGroup: ccode='{}'; gr='{}'; dt='{}'; {}", ccode, gr, dt, StackTrace.getPrintStackTrace(e, MetaDAO.class));
			return e.getMessage();
		} finally {
			MetaDAO.Close(resultSet);
		}
		return null;
	}
	
	/**
	 * dct is the report date and ddt the day before, so data are read at ddt for accounts opened
	 * by ddt and not closed before dct. Example: report day 15 gives DATE_=day 14 and DCLOSE>=day
	 * 15. Balance rows join on BS2=STRCODE, and empty values are skipped.
	 */
	public static void querySvsprAprData(final StoreDataModel sdm, final String area, final String ap, final String code, final ConsumerVal consumer) {
		ResultSet resultSet = null;
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(SysUtils.dfUTC_DATE.parse(sdm.getDt()));
			Date dct = new Date(cal.getTimeInMillis());
			cal.add(Calendar.DAY_OF_MONTH, -1);
			Date ddt = new Date(cal.getTimeInMillis());
			resultSet = MetaDAO.freeQueryR(
					"select VAL from LDV_FIN_DATAL, SVSPR_APR where BIK=? and DATE_=? and CODE=? and DOPEN<=? and DCLOSE>=? and (OPEN_=0 or OPEN_=2) and AP=? and AREA=? and BS2=STRCODE", 
					sdm.getKdsInt(), ddt, code, ddt, dct , ap, area);
			String val;
			while (resultSet.next()) {
				if ((val = resultSet.getString(1)) != null && val.length() > 0) {
					consumer.accept(val);
				}
			}
		} catch (ParseException | SQLException e) {
			log.error("querySvsprAprData", e);
		} finally {
			MetaDAO.Close(resultSet);
		}

	}

	/**
	 * Builds the GAAP validity window from the report date. On the first of a month, ddt is the
	 * last day of the previous month and dct the last day of the month before that; example: the
	 * 1st of month 3 gives ddt = end of month 2 and dct = end of month 1. Otherwise ddt is the
	 * report date and dct the day before, e.g. day 15 and day 14.
	 */
	public static void querySvsprAprGAAP(final StoreDataModel sdm, final ConsumerGAAP consumer) {
		ResultSet resultSet = null;
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(SysUtils.dfUTC_DATE.parse(sdm.getDt()));
			Date ddt;
			Date dct;
			if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
				// The clone is taken before cal moves back a day, so end steps back a whole month
				// from the original date and then one day.
				Calendar end = (Calendar) cal.clone();
				end.add(Calendar.MONTH, -1);
				end.add(Calendar.DAY_OF_MONTH, -1);
				cal.add(Calendar.DAY_OF_MONTH, -1);
				ddt = new Date(cal.getTimeInMillis());
				dct = new Date(end.getTimeInMillis());	
			} else {
				ddt = new Date(cal.getTimeInMillis());
				cal.add(Calendar.DAY_OF_MONTH, -1);
				dct = new Date(cal.getTimeInMillis());
			}
			// Reads from the NSI database. The column order of the select must match the argument
			// order of ConsumerGAAP.accept.
			resultSet = MetaDAO.freeQueryNSIR(
					"select itm_2l_num as BS2, itm_2l_fl as AP, ch_num as AREA, stn_num as PART, end_dt as DCLOSE from gaap where tp_bnk=2 and itm_2l_num<>'-1' and eff_dt<=? and end_dt>=?", 
					ddt, dct);
			while (resultSet.next()) {
				consumer.accept(
						resultSet.getString(1), 
						resultSet.getString(2), 
						resultSet.getString(3),
						resultSet.getString(4),
						resultSet.getString(5));
			}
		} catch (ParseException | SQLException e) {
			log.error("querySvsprAprGAAP", e);
		} finally {
			MetaDAO.Close(resultSet);
		}
	}

	/**
	 * Runs a DbUtils handler on a fresh connection and closes it in finally. The connection is
	 * assigned inside the argument list so finally can close it. On an SQL error, list handlers
	 * yield an empty list and all others yield null.
	 */
	private static <T> T query(final boolean psd, final String sql, final ResultSetHandler<T> rsh, final Object... params) {
		Connection connection = null;
		try {
			// Each java.util.Date parameter, including java.sql subclasses such as Timestamp, is
			// replaced in the caller's own array by a java.sql.Date with the same millisecond
			// value.
			if (params != null) {
				int i = params.length;
				while (i-- > 0) {
					if (params[i] instanceof java.util.Date) {
						params[i] = new java.sql.Date(((java.util.Date) params[i]).getTime());
					}
				}
			}
			return new QueryRunner()
					.query(
							connection = Config.getConnection(psd), 
							modifySelect(sql, psd), 
							rsh, 
							params);
		} catch (SQLException e) {
			log.error(StackTrace.getPrintStackTrace(e, MainLogic.class.getName()));
			return 
					rsh.getClass() == MapListHandler.class || 
					rsh.getClass() == ArrayListHandler.class 
					? (T)Collections.emptyList() : null;
		} finally {
			Config.CloseConnection(psd, connection);
		}
	}
	
	/**
	 * Reads the first column of the first row as a number. Null or an error gives -1.
	 */
	public static long queryLong(final String sql, Object... params) {
		Number result = query( true, sql, new ScalarHandler<Number>(), params);
		return result != null ? result.longValue() : -1L;
	}

	/**
	 * Converts both null and an error into "", so callers cannot tell them apart.
	 */
	public static String queryString (final String sql, Object... params) {
		String result = query(sql, params);
		return result != null ? result : "";
	}

	/**
	 * T is inferred from the assignment target. The value is whatever object the driver returns
	 * for the first column, so a mismatched target fails with a ClassCastException at the caller.
	 */
	private static <T> T query(final String sql, Object... params) {
		return query(true, sql, new ScalarHandler<T>(), params);
	}

	/**
	 * First row as an array, or null on an SQL error.
	 */
	public static Object[] queryArray(final String sql, Object... params) {
		return query(true, sql, new ArrayHandler(), params);
	}

	/**
	 * All rows as arrays, or an empty list on an SQL error.
	 */
	public static List<Object[]> queryArrayList (final String sql, Object... params) {
		return query(true, sql, new ArrayListHandler(), params);
	}
	
	/**
	 * First row keyed by column name, or null on an SQL error.
	 */
	public static Map<String, Object> queryMap (final String sql, Object... params) {
		return query(true, sql, new MapHandler(), params);
	}
	
	/**
	 * All rows as maps on the psd database, or an empty list on an SQL error.
	 */
	public static List<Map<String, Object>> queryMapList (final String sql, Object... params) {
		return query(true, sql, new MapListHandler(), params);
	}
	
	/**
	 * Same as queryMapList but on the NSI connection.
	 */
	public static List<Map<String, Object>> queryMapListNSI (final String sql, Object... params) {
		return query(false, sql, new MapListHandler(), params);
	}

	/**
	 * Streams NSI rows as maps keyed by lowercased column label, with java.sql.Date values
	 * formatted by dfUTC_DATE. Null columns are left out of the map. The first non-null value read
	 * becomes strcode, and a row reaches the consumer only if strcode was set. A null met before
	 * strcode is set is logged as an error at most once per call.
	 */
	public static void queryNSI(final String sql, final ConsumerStrcodeColMap consumer, final Object... params) {
		ResultSet resultSet = null;
		try {
			resultSet = MetaDAO.freeQueryNSIR(
					sql, 
					params);
			ResultSetMetaData metadata = resultSet.getMetaData();
			int size = metadata.getColumnCount();
			// Labels are filled from the last index down, but each goes to its own slot, so the
			// order of the array is unchanged.
			String[] columns = new String[size];
			for (int i = size; i > 0; i--) {
				columns[i - 1] = metadata.getColumnLabel(i).toLowerCase();
			}
			boolean bOnceMessage = true;
			while (resultSet.next()) {
				String strcode = null;
				Map<String, String> colMap = new HashMap<String, String>(size);
				for (int i = 1; i <= size; i++) {
					Object obj = resultSet.getObject(i);
					if (obj == null) {
						if (strcode == null && bOnceMessage) {
							log.error("queryNSI: Обнаружено пустое значение для обязательного поля '{}'", columns[i - 1]);
							bOnceMessage = false;
							break;
						} 
						continue;
					}
					if (obj instanceof Date) {
						obj = SysUtils.dfUTC_DATE.format((Date) obj);
					}
					if (strcode == null) {
						strcode = obj.toString();
					}
					colMap.put(columns[i - 1], obj.toString());
				}
				if (strcode != null) {
					consumer.accept(strcode, colMap);
				}
			} 
		} catch (SQLException e) {
			log.error(StackTrace.getPrintStackTrace(e, MainLogic.class));
		} finally {
			MetaDAO.Close(resultSet);
		}
	}
	
	/**
	 * Result rows are gathered through ResultSetHandlerSet. An SQL error gives null.
	 */
	public static Set<String> queryStringSet(final String sql, Object... params) {
		return query(true, sql, new ResultSetHandlerSet(), params);
	}
	
	/**
	 * Keeps the latest version per STRCODE with B_DATE not after ddt and excludes rows named
	 * '$empty$'. Results come ordered by AORDER, as lowercase-aliased maps.
	 */
	public static List<Map<String, Object>> queryLdvFinString(final StoreDataModel sdm, final String code, final Date ddt) {
		return MetaDAO.queryMapList(
				"select strcode, name, arrcode, add_info, refr, aorder from LDV_FIN_STRING d1 where CODE=? and NAME != '$empty$' and B_DATE=(select max(B_DATE) from LDV_FIN_STRING d2 where d2.CODE=d1.CODE and d2.STRCODE=d1.STRCODE and B_DATE<=?) order by AORDER", 
				code, ddt);
	}

	/**
	 * Resolves the POSTTYPE of code in ELO_SPR_POST_SUB, then returns the ADD_INFO of the matching
	 * 'posttype' string version in effect on the report date. The result is "" when nothing
	 * matches or on error.
	 */
	public static String getInfoFromPosttype(final StoreDataModel sdm, final String code) {
		return MetaDAO.queryString(
				"select ADD_INFO from LDV_FIN_STRING LFS where LFS.CODE='posttype' and LFS.ARRCODE=(select distinct POSTTYPE from ELO_SPR_POST_SUB ESPS where ESPS.CODE=?) and LFS.B_DATE=(select max(B_DATE) from LDV_FIN_STRING LFS2 where LFS2.CODE=LFS.CODE and LFS2.STRCODE=LFS.STRCODE and LFS2.B_DATE<=?)", 
				code, sdm.getDtAsDate());
	}

	/**
	 * A keyr equal to the literal "$empty$" deletes every KEY_R for this bik, date and code. Any
	 * other keyr deletes only that key, and only then is the fourth parameter bound. Failures are
	 * logged only.
	 */
	public static void delFromDatal(final String code, final String keyr, final int bik, final  Date dt) {
		final boolean keyREmpty = keyr.equals("$empty$");
		Connection connection = null;
		try {
			try (PreparedStatement stmt = (connection = Config.getConnection()).prepareStatement(
					keyREmpty ? 
							"DELETE FROM LDV_FIN_DATAL WHERE BIK=? and DATE_=? AND CODE=?" :
							"DELETE FROM LDV_FIN_DATAL WHERE BIK=? and DATE_=? AND CODE=? AND KEY_R=?")) {
				stmt.setInt(1, bik);
				stmt.setDate(2, dt);
				stmt.setString(3, code);
				if (!keyREmpty) {
					stmt.setString(4, keyr);
				}
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			log.error("delFromDatal: {}", e.getMessage());
		} finally {
			Config.CloseConnection(connection);
		}
	}
	
	/**
	 * Inserts one row on the psd connection. A failure is only logged, so callers get no signal.
	 */
	public static void ins2Datal(final String code, final String keyr, final String strcode, final String val, final int bik, final  Date dt) {
		Connection connection = null;
		try {
			try (PreparedStatement stmt = (connection = Config.getConnection()).prepareStatement(
					"INSERT INTO LDV_FIN_DATAL (BIK, DATE_, CODE, KEY_R, STRCODE, VAL) VALUES (?,?,?,?,?,?)")) {
				stmt.setInt(1, bik);
				stmt.setDate(2, dt);
				stmt.setString(3, code);
				stmt.setString(4, keyr);
				stmt.setString(5, strcode);
				stmt.setString(6, val);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			log.error("ins2Datal: {}", e.getMessage());
		} finally {
			Config.CloseConnection(connection);
		}
	}

	/**
	 * Returns the strings "1" or "0". The statement's metadata is read without executing it, and
	 * both names are lowercased, so matching ignores case. An SQL error also yields "0".
	 */
	public static String isFieldTable(final String table, String column, final boolean psd) {
		Connection connection = null;
		try {
			try (PreparedStatement stmt = (connection = Config.getConnection(psd)).prepareStatement(
					"select * from "  + table)) {
				// проверим, есть ли колонка в таблице
				column = column.toLowerCase();
				final ResultSetMetaData metadata = stmt.getMetaData();
				for (int index = metadata.getColumnCount(); index > 0; index--) {
					if (column.equals(metadata.getColumnName(index).toLowerCase())) {
						return "1";
					}
				}
			}
		} catch (SQLException e) {
			log.error("isFieldTable: isPsd={}; {}", psd, e.getMessage());
			return "0";
		} finally {
			Config.CloseConnection(psd, connection);
		}
		return "0";
	}

	/**
	 * Parsed dates keyed by their text, kept for the life of the class. The same Date instance is
	 * handed to every caller, so callers must not mutate it.
	 */
	private final static Map<String, Date> dateHash = new HashMap<>();

	/**
	 * synchronized guards the HashMap cache. Text that fails to parse throws ParseException and is
	 * not cached.
	 */
	public static synchronized Date toDateSql(String dtext) throws ParseException {
		Date date = dateHash.get(dtext);
		if (date == null) {
			date = new Date(SysUtils.dfUTC_DATE.parse(dtext).getTime());
			dateHash.put(dtext, date);
		}
		return date;
	}

	/**
	 * Callback for one row of STRCODE, KEY_R and VAL. VAL is never null when called from this
	 * class.
	 */
	@FunctionalInterface
	public static interface ConsumerStrcodeKeyrVal {

		public void accept(String strcode, String keyr, String val);
	}

	@FunctionalInterface
	public static interface ConsumerStrcodeKeyr {

		public void accept(String strcode, String keyr);
	}
	
	@FunctionalInterface
	public static interface ConsumerStrcodeVal {

		public void accept(String strcode, String val);
	}

	@FunctionalInterface
	public static interface ConsumerStrcodeColMap {

		public void accept(String strcode, Map<String, String> colMap);
	}

	@FunctionalInterface
	public static interface ConsumerStrcode {

		public void accept(String strcode);
	}
	
	@FunctionalInterface
	public static interface ConsumerVal {

		public void accept(String val);
	}
	
	/**
	 * Receives SCODE, SDESC, FORM and ADD_INFO in select order.
	 */
	@FunctionalInterface
	public static interface ConsumerLogCtrlData {

		public void accept(String scode, String sdesc, String form, String addInfo);
	}

	/**
	 * Arguments follow the GAAP select aliases: BS2, AP, AREA, PART, DCLOSE.
	 */
	@FunctionalInterface
	public static interface ConsumerGAAP {

		public void accept(String bs2, String ap, String area, String part, String dclose);
	}

	/**
	 * Links each open streaming ResultSet to its psd flag, connection and statement, so Close can
	 * release them. A concurrent map lets threads register and remove entries without extra
	 * locking.
	 */
	private static final Map<ResultSet, Triple<Boolean, Connection, PreparedStatement>> resultSetConnections = new ConcurrentHashMap<>();
	
	/**
	 * Only SELECT leaves resources open after freeQueryR returns.
	 */
	private static enum FreeToDo {
		SELECT
		,EXECUTE
		,UPDATE
	}

	/**
	 * Prepares the statement, which is scroll-insensitive and updatable when requested and
	 * forward-only and read-only otherwise, then binds params with setObject at 1-based positions.
	 * For SELECT, the result set is registered and the statement and connection stay open. For
	 * EXECUTE and UPDATE, resultSet stays null, so finally closes both at once and the method
	 * returns null. Unlike query, Date parameters are bound as given.
	 */
	private static ResultSet freeQueryR (final boolean updatable, final boolean isPsd, final String sql, final FreeToDo toDo, final Object... params) throws SQLException {
		Connection connection = Config.getConnection(isPsd);
		ResultSet resultSet = null;
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(
					modifySelect(sql, isPsd), 
					updatable ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY, 
					updatable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
			if (params != null) {
				for (int index = 0; index < params.length; index++) {
					stmt.setObject(index + 1, params[index]);
				}
			}
			switch (toDo) {
				case SELECT: {
					resultSet = stmt.executeQuery();
					resultSetConnections.put(resultSet, new Triple<>(isPsd, connection, stmt));
					break;
				}
				case EXECUTE: {
					stmt.execute();
					break;
				}
				case UPDATE: {
					stmt.executeUpdate();
					break;
				}
				default: {
					break;
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			// Also runs when preparing or executing throws, so an unregistered statement and
			// connection are never left open.
			if (resultSet == null) {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) {
						log.error(e.getMessage());
					}
				}
				Config.CloseConnection(isPsd, connection);
			}
		} 
		return resultSet;
	}
	
	/**
	 * Turns a null SELECT result into an SQLException, so callers can rely on a non-null
	 * ResultSet.
	 */
	private static ResultSet freeQueryR(final boolean updatable, final boolean isPsd, final String sql, final Object... params) throws SQLException {
		ResultSet resultSet = freeQueryR(updatable, isPsd, sql, FreeToDo.SELECT, params);
		if (resultSet == null) {
			throw new SQLException("ResultSet is null");
		}
		return resultSet;
	}

	/**
	 * Read-only, forward-only select on the psd database. The result must be passed to Close.
	 */
	public static ResultSet freeQueryR(final String sql, final Object... params) throws SQLException {
		return freeQueryR(false, true, sql, params);
	}

	/**
	 * Same as freeQueryR but on the NSI database.
	 */
	public static ResultSet freeQueryNSIR(final String sql, final Object... params) throws SQLException {
		return freeQueryR(false, false, sql, params);
	}

	/**
	 * Scrollable, updatable select on the psd database. The result must still be passed to Close.
	 */
	public static ResultSet freeQueryUpdatableR (final String sql, final Object... params) throws SQLException {
		return freeQueryR(true, true, sql, params);
	}

	/**
	 * Expects a result set obtained from the freeQuery methods; its registry entry supplies the
	 * statement and connection to release. Each close sits in its own try, so a failure closing
	 * the result set still closes the statement and connection. Null is ignored.
	 */
	public static void Close(final ResultSet resultSet) {
		if (resultSet != null && resultSetConnections.size() != 0) {
			Triple<Boolean, Connection, PreparedStatement> data = resultSetConnections.remove(resultSet);
			try {
				resultSet.close();
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
			try {
				data.getT3().close();
			} catch (SQLException e) {
				log.error(e.getMessage());
			}
			Config.CloseConnection(
					data.getT1().booleanValue(), 
					data.getT2());
		}
	}
	
	/**
	 * Resources are released before returning, and SQLException propagates to the caller.
	 */
	public static void execute(final String sql, final Object... params) throws SQLException {
		freeQueryR(false, true, sql, FreeToDo.EXECUTE, params);
	}
	
	/**
	 * Like execute but runs executeUpdate. The affected row count is discarded.
	 */
	public static void update(final String sql, final Object... params) throws SQLException {
		freeQueryR(false, true, sql, FreeToDo.UPDATE, params);
	}

	/**
	 * OKUD per form code. Only codes that were found are stored, so a missing code is queried
	 * again on every call.
	 */
	private static Map<String, String> storageOkud = new ConcurrentHashMap<>();

	/**
	 * Returns "" with a warning when no OKUD exists for code, or when the query fails.
	 */
	public static String getOkud(final String code) {
		String okud = storageOkud.get(code);
		if (okud == null) {
			okud = MetaDAO.queryString("select okud from elo_okud where kod_pril=?", code);
			if (okud.isEmpty()) {
				log.warn("getOkud: ОКУД не найден для формы '{}'", code);
			} else {
				storageOkud.put(code, okud);
				if (log.isDebugEnabled()) {
					log.debug("getOkud: code={}; OKUD={}", code, okud);
				}
			}
		}
		return okud;
	}
	
	/**
	 * SimpleDateFormat instances are not thread-safe, so queryByRow synchronizes on each one while
	 * formatting.
	 */
	private final static DateFormat DATEFORMAT_dd_MM_yyyy = new SimpleDateFormat("dd-MM-yyyy");
	private final static DateFormat DATEFORMAT_HH_mm_ss = new SimpleDateFormat("HH:mm:ss");
	private final static DateFormat DATEFORMAT_dd_MM_yyyy_HH_mm_ss = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private final static DateFormat DATEFORMAT_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");

	static {
		// When a metadata service exists, its change notification clears tablePsdList, so the next
		// isPsdDatabase call rebuilds it.
		if (ConfigX.metaInfoService != null) {
			log.info("Subscribe notify on change metadata");
			// подписка на изменения в метаданных
			ConfigX.metaInfoService.subscribeNotify(new Runnable() {
				
				@Override
				public void run() {
					tablePsdList = null;
				}
			});
		}
	}

	/**
	 * Requires more than six characters starting with "select" in any case. "SELECT 1" is true;
	 * "select" alone and " select x" with a leading space are false.
	 */
	public static boolean isQuery(final String value) {
		return 
				value.length() > 6 &&
				value.substring(0, 6).toLowerCase().equals("select");
	}

	/**
	 * volatile so a reset from the notification thread is seen by query threads. null means the
	 * list must be rebuilt.
	 */
	private static volatile String[] tablePsdList; 

	/**
	 * Streams any SQL row by row as string maps, sending it to the psd or NSI database according
	 * to the tables it mentions. Column keys come from columnName (given the 1-based index and
	 * label) or from the lowercased label. SQLException propagates. If reUseMemoryMap is set, one
	 * map is cleared after each consumer call, so the consumer must copy anything it keeps.
	 */
	public static void queryByRow(
			final String sql, 
			final BiFunction<Integer, String, String> columnName, 
			final Consumer<String> strcode, 
			final Set<String> filter,
			final Consumer<Map<String, String>> consumer, 
			boolean reUseMemoryMap) throws SQLException {
		ResultSet resultSet = null;
		final Set<String> dublicateColumnName = new HashSet<>();
		try {
			try {
				resultSet = isPsdDatabase(sql) ? freeQueryR(sql) : freeQueryNSIR(sql);
			} catch (SQLException e) {
				String message = StackTrace.getPrintStackTrace(e, MetaDAO.class);
				log.error("queryByRow: " + sql + "\r\n" + message);
				// Rethrows with the formatted stack trace as the message, after logging it
				// together with the SQL.
				throw new SQLException(message);
			}
			ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
			String [] columns = new String[resultSetMetaData.getColumnCount()];
			for (int colnum = 0; colnum < resultSetMetaData.getColumnCount(); colnum++) {
				// Labels that collide after naming, e.g. "A" and "a" both lowercased to "a", are
				// recorded as duplicates. In the map, the later column's value overwrites the
				// earlier one.
				String column = columnName != null ? columnName.apply(colnum + 1, resultSetMetaData.getColumnLabel(colnum + 1)) : resultSetMetaData.getColumnLabel(colnum + 1).toLowerCase();
				int index = colnum;
				while(--index >= 0) {
					if (columns[index].equals(column)) {
						dublicateColumnName.add(column);
						break;
					}
				}
				columns[colnum] = column;
			}
			// Date formats, group flags and prefixes are decided per column on the first non-null
			// value of the relevant type and then reused for later rows.
			DateFormat[] dateFormats = new DateFormat[columns.length];
			Boolean[] groups = new Boolean[columns.length];
			String[] prefixes = new String[columns.length];
			int size = columns.length;
			final Map<String, String> colMapReUse = reUseMemoryMap ? new ArrayMap<>(size) : null;
			while (resultSet.next()) {
				final Map<String, String> colMap = reUseMemoryMap ? colMapReUse : new ArrayMap<>(size); 
				for (int colnum = 0; colnum < columns.length; colnum++) {
					String column = columns[colnum];
					Object obj = resultSet.getObject(colnum + 1);
					String value;
					if (obj == null) {
						value = "";
					} else if (obj instanceof BigDecimal) {
						// Drops trailing zeros and avoids exponent notation: 12.500 becomes "12.5"
						// and 1E+2 becomes "100".
						value = ((BigDecimal)obj).stripTrailingZeros().toPlainString();
					} else if (obj instanceof java.util.Date) {
						DateFormat dateFormat = dateFormats[colnum];
						if (dateFormat == null) {
							// Chosen from markers in the column key, checked in this order:
							// "pay_d_x" gives dd-MM-yyyy, "pay_t_x" gives HH:mm:ss, "pay_ts_x"
							// gives date and time, and any other key gives ddMMyyyy.
							if (column.indexOf("_d_") >= 0) {
								dateFormat = DATEFORMAT_dd_MM_yyyy;
							} else if (column.indexOf("_t_") >= 0) {
								dateFormat = DATEFORMAT_HH_mm_ss;
							} else if (column.indexOf("_ts_") >= 0) {
								dateFormat = DATEFORMAT_dd_MM_yyyy_HH_mm_ss;
							} else {
								dateFormat = DATEFORMAT_ddMMyyyy;
							}
							dateFormats[colnum] = dateFormat;
						}
						synchronized (dateFormat) {
							value = dateFormat.format((java.util.Date) obj);
						}
					} else {
						value = obj.toString();
						Boolean group = groups[colnum];
						if (group == null) {
							// A key containing "_a_" marks a group column whose value is expanded
							// by MainLogicBase.var2Map into several entries. The text after the
							// marker becomes a prefix: for "info_a_p", an expanded key "k" is
							// stored as "pk", while "info_a_" adds no prefix.
							int pos = column.indexOf("_a_");
							group = groups[colnum] = pos >= 0;
							if (group) {
								pos += 3;
								if (column.length() > pos) {
									prefixes[colnum] = column.substring(pos);
								}
							}
						}
						if (group) {
							final String prefix = prefixes[colnum];
							MainLogicBase.var2Map(value, (k, v) -> {
								if (prefix != null) {
									k = prefix.concat(k);
								}
								// filter holds lowercase keys and applies only to expanded group
								// entries. Plain columns are always stored.
								if ((filter == null || filter.contains(k.toLowerCase()))) {
									if (colMap.put(k, v) != null) {
										// найден дубликат
										dublicateColumnName.add(k);
									}
								}
							});
							// The raw group value is not stored, and if this is the first column,
							// strcode is not called.
							continue;
						}
					}
					if (colMap.put(column, value) != null) {
						// найден дубликат
						dublicateColumnName.add(column);
					}
					// strcode receives the formatted value of the first column once per row.
					if (colnum == 0 && strcode != null) {
						strcode.accept(value);
					}
				}
				consumer.accept(colMap);
				if (reUseMemoryMap) {
					colMap.clear();
				} else {
					// Tracks the largest row map seen; the value is passed to the next ArrayMap
					// constructor.
					size = Math.max(size, colMap.size());
				}
			}
		} catch (StopQueryException ignore) {
			// запрос остановлен
			dublicateColumnName.clear();
		} finally {
			// A StopQueryException ends the query quietly and clears the duplicate set first, so a
			// stopped query logs no warning. The result set is closed in every case.
			if (dublicateColumnName.size() > 0) {
				log.warn("Dublicate key name ({}): {}", String.join(", ", dublicateColumnName), sql);
			}
			Close(resultSet);
		}
	}

	/**
	 * Plain form with default lowercased keys, no strcode callback and no filter.
	 */
	public static void queryByRow(
			final String sql, 
			final Consumer<Map<String, String>> consumer, 
			boolean reUseMemoryMap) throws SQLException {
		queryByRow(sql, null, null, null, consumer, reUseMemoryMap);
	}

	/**
	 * Package-private delegate to the shared RegExService.
	 */
	static String modifySelect(final String sql, final DbType dbType) {
		return regExService.modifySelect(sql, dbType);
	}

	/**
	 * SQL containing "=?" is passed through unchanged. Other SQL is rewritten for the database
	 * type of the target connection; e.g. "where a = ?" with spaces is rewritten, while "where
	 * a=?" is not.
	 */
	private static String modifySelect(final String sql, final boolean isPsd) throws SQLException {
		return
				sql.contains("=?") ? 
						sql : 
						modifySelect(sql, isPsd ? Config.getDbType() : Config.getDbTypeNsi());
	}

	/**
	 * Builds the list on first use or after a reset. Matching is by substring at an index above 0,
	 * so a name also matches inside longer identifiers, and with the fallback prefixes any SQL
	 * mentioning "ldv_" goes to the psd database.
	 */
	private static boolean isPsdDatabase(final String sql) throws SQLException {
		String[] list = tablePsdList;
		if (list == null) {
			tablePsdList = list = getTablePsdList();
		}
		final String sqlLowerCase = sql.toLowerCase();
		for (String table : list) {
			if (sqlLowerCase.indexOf(table) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Re-checks the cache under the lock, so concurrent first callers build it once. The inner
	 * lookup runs at the first prefixed NSI table and then returns or breaks. The result is every
	 * lowercase psd table name starting with a prefix, or the three prefixes themselves when the
	 * NSI side has no prefixed table or the psd side has none.
	 */
	private static synchronized String[] getTablePsdList() throws SQLException {
		if (tablePsdList != null) {
			return tablePsdList;
		}
		final String[] tablePrefix = new String[]{"ldv_", "elo_", "svspr_apr"};
		final String[] types = new String[]{"TABLE"};
		final Connection connNsi = Config.getConnectionNsi();
		try (ResultSet rsNsi = connNsi.getMetaData().getTables(null, connNsi.getSchema(), "%", types)) {
			String table;
			while(rsNsi.next()) {
				table = rsNsi.getString(3).toLowerCase();
				if (!isPrefix(table, tablePrefix)) {
					continue;
				}
				final Connection conn = Config.getConnection();
				try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), "%", types)) {
					if (!rs.isBeforeFirst()) {
						break;
					}
					List<String> tables = new ArrayList<>();
					while(rs.next()) {
						table = rs.getString(3).toLowerCase();
						if (isPrefix(table, tablePrefix)) {
							tables.add(table);
						}
					}
					if (tables.size() <= 0) {
						break;
					}
					return tables.toArray(String[]::new);
				} finally {
					Config.CloseConnection(conn);
				}
			}
		} finally {
			Config.CloseConnectionNsi(connNsi);
		}
		return tablePrefix;
	}

	/**
	 * True when value starts with any entry. An empty array gives false.
	 */
	private static boolean isPrefix(final String value, final String[] values) {
		for (String prefix : values) {
			if (value.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

}
