package ru.ixravik.delta.core;
import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.core.data.CtrlFlag;
import ru.ixravik.delta.core.data.Pair;
import ru.ixravik.delta.core.data.ProtocolControlStatus;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.services.EloBnk;
import ru.ixravik.delta.core.services.ProfileComponent;
import ru.ixravik.delta.core.utils.StringUtils;

public final class MainLogic extends MainLogicFunc {
	private static final Logger log = LoggerFactory.getLogger(MainLogic.class);

	boolean CtrlDebug = false;
	private CtrlFlag ctrlFlag = CtrlFlag.UNKNOWN;
	private final ThreadVariable tv = MainLogicMultiThreads.isMultiThreads() ? new ThreadVariable.MultiThread() : new ThreadVariable.SingleThread();

	private ThreadList tlErrStrA = new ThreadList(mainLogicMultiThreads, new Supplier<File>() {
		@Override
		public File get() {
			return MainLogic.this.tempPath;
		}
	});

	private Progress progress;
	private List<Element> elements = null;

	/**
	 * Runs the control formulas for every row of data source params[0] that passes the row
	 * predicate params[2]. If the sort formula params[1] is set, rows are buffered and visited in
	 * order of their computed key, compared as strings. params[3] is the row caption. An empty
	 * source returns "0" at once.
	 */
	private String zCtrlRunGroup(List<String> params) {
		// прерывание цикла обхода строк
		class BreakException extends RuntimeException {
		}

		String code = params.get(0);
		if ("".equals(code)) return "0";

		List<Element> sort = storageElements.get(params.get(1));
		List<Element> rowpred = params.get(2).isEmpty() ? null : parseOrGet(params.get(2));
		String strtext = params.get(3);
		List<Element> strtextList = isMetadata(strtext) ? storageElements.get(strtext) : null;

		try {
			if (CtrlDebug) WriteDebugFile("\r\n\tСтарт PrintApp CtrlRunGroup\r\n");
			ThreadVariable.CtrRunGroup ctrRunGroup = tv.CtrRunGroupLock();
			List<ThreadVariable.ParseCol> ctrlCol = tv.CtrlCol();
			List<ThreadVariable.ParseEl> ctrlEl = tv.CtrlEl();
			StringBuilder out = new StringBuilder(256);
			BiConsumer<String, Map<String, String>> consumer = new BiConsumer<String, Map<String, String>>() {
				private int index = 0;

				@Override
				public void accept(String strcode, Map<String, String> colMap) {
					if (strcode == null) {
						// Rows without a code are numbered in visiting order, so index 7 becomes
						// "000000007".
						strcode = String.format("%09d", index++);
					}

					if (progress != null) {
						progress.setInfo(StringUtils.strip(strcode));
					}

					if (CtrlDebug) {
						WriteDebugFile("\r\n ВЛОЖЕННЫЙ ВЫЗОВ - GetControl(%s)", strcode);
						WriteDebugFile("\r\nФормула - strval - %s", colMap.toString());
					}

					// Computed columns go into the row map before the formulas run, so the
					// formulas can refer to them. They are removed again after the row.
					for (ThreadVariable.ParseCol parseCol : ctrlCol) {
						String tmp = zRemS(CalculateM(parseCol.frm, colMap, CoreFunc.CTRLRUNGROUP));
						colMap.put(parseCol.id, tmp);
					}

					int formulaNumber = 0;
					// One buffer is reused for every row, so it must be emptied first.
					out.setLength(0);
					for (ThreadVariable.ParseEl parseEl : ctrlEl) {
						List<Element> elements = MainLogicFunc.isMetadata(parseEl.frm) ? storageElements.get(parseEl.frm) : null;
						// Counted before the predicate check, so the number in an error message is
						// the formula's position in the list, skipped formulas included.
						formulaNumber++;
						if (CtrlDebug) WriteDebugFile("\r\nФормула - %s\r\n", String.valueOf(formulaNumber));

						if (parseEl.predicat != null) { // строковый предикат
							List<Element> predicat = MainLogicFunc.isMetadata(parseEl.predicat) ? storageElements.get(parseEl.predicat) : null;
							if (CtrlDebug) WriteDebugFile("\tRowPredicat\r\n");
							String tmp = predicat != null ? zRemS(CalculateM(predicat, colMap, CoreFunc.CTRLRUNGROUP)) : parseEl.predicat;
							// Only the literal "0" skips the formula. Any other predicate result
							// lets it run.
							if ("0".equals(tmp)) {
								if (CtrlDebug) WriteDebugFile("\r\n\tStopRowPredicat\t0\r\n");
								continue;
							} else {
								if (CtrlDebug) WriteDebugFile("\r\n\tStopRowPredicat\t1\r\n");
							}
						}

						// значение формулы контроля
						String tmp = elements != null ? zRemS(CalculateM(elements, colMap, CoreFunc.CTRLRUNGROUP)) : parseEl.frm;

						// вычисление условия и его результата
						boolean error;
						String txt;
						if (tmp.equals("1")) {
							txt = parseEl.txton;
							error = false;
						} else {
							txt = parseEl.txtoff;
							error = tmp.equals("$Error$");

							// ошибку формируем только в случае ошибки формулы (вернулся $Error$).
							if (error && txt.isEmpty()) txt = parseEl.txton;
							if (CtrlDebug && !txt.isEmpty()) WriteDebugFile("\tНЕ ВЫПОЛНЕНО");
						}

						// формирование текста контроля
						if (isMetadata(txt)) {
							tmp = zRemS(CalculateM(storageElements.get(txt), colMap, CoreFunc.CTRLRUNGROUP));
						} else {
							tmp = txt;
						}

						// не добавляем пустые строки
						if (!tmp.isEmpty() || error) {
							out.append("\r\n\t");
							// сообщение об ошибке вычисления формулы
							if (error) {
								int start = out.length();
								out.append("!Арифметическая ошибка расчета выражения #").append(formulaNumber);
								// Only the message just appended is logged, not the text gathered
								// from earlier formulas.
								log.error(out.substring(start));
							}
							if (!tmp.isEmpty()) {
								// после сообщения об ошибке добавляем пробел перед текстом
								if (error) out.append(' ');
								out.append(tmp);
							}
						}

						// The break flag is set by zCtrRunGroupBreak while a formula runs. The
						// remaining formulas are skipped, and the row is still recorded before the
						// consumer throws.
						if (ctrRunGroup.isBreak) break;
					}

					// Messages are stored only in control mode. In calculation mode the formulas
					// run only for their effects.
					if (out.length() != 0 && ctrlFlag == CtrlFlag.CONTROL) {
						String str = out.toString();
						String tmp = strtextList != null ? zRemS(CalculateM(strtextList, colMap, CoreFunc.CTRLRUNGROUP)) : strtext;
						tlErrStrA.add(ProtocolControlStatus.GetErrStat(str, "") + tv.tmpCode() + " - " + tmp + str);
					}

					if (CtrlDebug) WriteDebugFile("\r\nGetCtrlGroup(%s)", strcode);
					for (ThreadVariable.ParseCol parseCol : ctrlCol) {
						colMap.remove(parseCol.id);
					}

					if (ctrRunGroup.isBreak) throw new BreakException();
				}
			};

			boolean useDb = MetaDAO.isQuery(code);
			// Rows from a database query carry the code in column "strcode", and other sources
			// carry it in "$strcode$".
			String strcodeName = useDb ? "strcode" : "$strcode$";

			List<Map<String, String>> colMapList = sort != null ? new ArrayList<>(10240) : null;
			Consumer<Map<String, String>> callbackRowPredicate = colMap -> {
				if (rowpred == null || CalculateM_NoJDebug(rowpred, colMap, CoreFunc.CTRLRUNGROUP).equals("1")) {
					if (colMapList != null) {
						colMapList.add(colMap);
					} else {
						consumer.accept(colMap.get(strcodeName), colMap);
					}
				}
			};

			if (useDb) {
				MetaDAO.queryByRow(dataModel.prepare(code), callbackRowPredicate, false);
			} else {
				dataModel.forEach(code, callbackRowPredicate, false);
			}

			if (colMapList != null && colMapList.size() > 0) {
				colMapList.stream()
						.map(colMap -> new Pair<>(CalculateM_NoJDebug(sort, colMap, CoreFunc.CTRLRUNGROUP), colMap))
						.sorted((obj1, obj2) -> obj1.getT1().compareTo(obj2.getT1()))
						.forEach(obj -> {
							Map<String, String> colMap = obj.getT2();
							String strcode = colMap.get(strcodeName);
							if (strcode == null) {
								// In sorted order a row without a code is identified by its sort
								// key, so the consumer's counter is not used here.
								strcode = obj.getT1();
							}
							consumer.accept(strcode, colMap);
						});
			}

		} catch (SQLException e) {
			log.error("zCtrlRunGroup: {}", e.getMessage());
		} catch (BreakException breakException) {
			log.warn("zCtrlRunGroup({}): break", code);
		} finally {
			// Always paired with CtrRunGroupLock, including after a break or SQL error.
			tv.CtrRunGroupFree();
			// освобождение структуры контроля
			if (CtrlDebug) WriteDebugFile("\r\n\tСтоп PrintApp CtrlRunGroup\t");
		}

		return "0";
	}

	/**
	 * The condition may be inline "{...}", a stored formula, or a literal. Only "1" requests the
	 * break, and the call always returns "0".
	 */
	private String zCtrRunGroupBreak(String condition) {
		// вычисляем условие отмены цикла, если оно задано
		if (condition.startsWith("{")) {
			condition = zRemS(CalculateM(parse(condition)));
		} else if (isMetadata(condition)) {
			condition = zRemS(CalculateM(storageElements.get(condition)));
		}

		if ("1".equals(condition)) {
			tv.CtrRunGroupBreak();
		}
		return "0";
	}

	/**
	 * Converts a trimmed date string to ODBC form by position, without checking the separator
	 * characters: "DD.MM.YYYY" gives "YYYY-MM-DD", "DDMMYYYY" gives "YYYY-MM-DD", "YYYYMMDDhhmmss"
	 * gives "YYYY-MM-DD hh:mm:ss", "DD.MM.YYYY hh:mm" gets ":00" appended, and "DD.MM.YYYY
	 * hh:mm:ss" is reordered. Any other length returns "0".
	 */
	private String zD2ODBC(final String date) {
		String sarg1 = date.trim();
		switch (sarg1.length()) {
			case 10: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 6, 4).append('-').append(chars, 3, 2).append('-').append(chars, 0, 2).toString();
			}
			case 8: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 4, 4).append('-').append(chars, 2, 2).append('-').append(chars, 0, 2).toString();
			}
			case 14: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 0, 4).append('-').append(chars, 4, 2).append('-').append(chars, 6, 2).append(' ').append(chars, 8, 2).append(':').append(chars, 10, 2).append(':').append(chars, 12, 2).toString();
			}
			case 16: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 6, 4).append('-').append(chars, 3, 2).append('-').append(chars, 0, 2).append(' ').append(chars, 11, 5).append(":00").toString();
			}
			case 19: {
				char[] chars = sarg1.toCharArray();
				return new StringBuilder().append(chars, 6, 4).append('-').append(chars, 3, 2).append('-').append(chars, 0, 2).append(' ').append(chars, 11, 2).append(':').append(chars, 14, 2).append(':').append(chars, 17, 2).toString();
			}
		}
		return "0";
	}

	private String zGetSysDateTime() {
		// Produces the 14-character form that zD2ODBC also accepts. It uses the default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
	}

	private String zReplace(List<String> params) {
		return f_ldv_replace2(params.get(0), params.get(1), params.get(2), to_int(params.get(3)));
	}


	/**
	 * Only "$fil$" is handled. Any other type, or an empty profile list, gives an empty list.
	 */
	private List<EloBnk> getBikList(String type) {
		if ("$fil$".equals(type)) {
			List<EloBnk> eloBnks = new ProfileComponent().getEloBnks();
			if (eloBnks.size() > 0) {
				String kds = dataModel.getKds();
				int kdsInt = dataModel.getKdsInt();
				// отобрать бик, связанные с текущим бик, у которых Bnk_pzn!=8,
				// кроме самого текущего бик
				return eloBnks.stream().filter(
						eloBnk -> eloBnk.getLink_bik().intValue() == kdsInt
								&& eloBnk.getBnk_pzn().intValue() != 8
								&& !eloBnk.getBik().equals(kds)
				).collect(Collectors.toList());
			}
		} else {
			log.warn("getBikList: Неподдерживаемый тип: {}", type);
		}
		return Collections.emptyList();
	}
	
	private List<StoreDataModel.CtrlBuf> LoadCtrlBuf(String lcode, String group, String dt) {
		// загрузка буфера контролей группы
		List<StoreDataModel.CtrlBuf> result = new ArrayList<>();
		String error = MetaDAO.queryCtrlGroup(lcode, group, dt, new MetaDAO.ConsumerLogCtrlData() {
			// ctrlFlag is captured when the consumer is created. If it is still UNKNOWN, no
			// process parameters are set in the parsed formulas.
			private final boolean ctrlFlagReady = ctrlFlag != CtrlFlag.UNKNOWN;
			private final String CONTROL_PROCESS = ctrlFlag == CtrlFlag.CONTROL ? "1" : "0";
			private final String CALCULATE_PROCESS = ctrlFlag == CtrlFlag.CONTROL ? "0" : "1";

			public void accept(String scode, String sdesc, String formula, String add_info) {
				// Заполняем очередной элемент буфера контроля
				StoreDataModel.CtrlBuf ctrlEl = new StoreDataModel.CtrlBuf();
				ctrlEl.scode = scode;
				ctrlEl.sdesc = nvl(sdesc);
				// если формулы нет, то плохо, но это не критично
				if (formula != null && formula.length() != 0) {
					int pos = formula.indexOf('@');
					// Anything from the first '@' onward is not part of the formula.
					if (pos >= 0) formula = formula.substring(0, pos);
					ctrlEl.elements = parseAndSetControlOrCalculate(formula, ctrlEl.scode);
					// The macro checks are case-insensitive substring matches on the formula text.
					String value = formula.toLowerCase();
					ctrlEl.bStrCodeExist = value.contains("%strcode");
					ctrlEl.bKeyRExist = value.contains("%key_r");
					ctrlEl.bStrBikExist = value.contains("%strbik");
					ctrlEl.bMacro = ctrlEl.bStrCodeExist || ctrlEl.bKeyRExist || ctrlEl.bStrBikExist;
					ctrlEl.bRetBufExist = CoreFactory.containsFunction(ctrlEl.elements, CoreFunc.RETBUF);
				}
				ctrlEl.add_info = var2Map(add_info, true);
				if (ctrlEl.add_info.size() != 0) {
					ctrlEl.predicat = getAddInfoFormula(ctrlEl, "predicat");
					ctrlEl.rowpredicat = getAddInfoFormula(ctrlEl, "rowpredicat");
					ctrlEl.rowfilter = getAddInfoFormula(ctrlEl, "rowfilter");
				}
				result.add(ctrlEl);
			}

			private List<Element> parseAndSetControlOrCalculate(String formula, String nameOnError) {
				List<Element> result = parse(formula, nameOnError, CoreFunc.__LOADCTRLBUF);
				if (result.size() != 0 && ctrlFlagReady) {
					CoreFactory.setParam(result, "$ControlProcess$", CONTROL_PROCESS);
					CoreFactory.setParam(result, "$CalculateProcess$", CALCULATE_PROCESS);
				}
				return result;
			}

			private List<Element> getAddInfoFormula(StoreDataModel.CtrlBuf ctrlEl, String name) {
				String predicate = ctrlEl.add_info.get(name);
				if (predicate != null && predicate.length() > 0) {
					return parseAndSetControlOrCalculate(predicate, ctrlEl.scode + "." + name);
				}
				return null;
			}
		});
		// On a query error the rows collected so far are still returned, together with a protocol
		// message.
		if (error != null) {
			log.error("LoadCtrlBuf: lcode={}; group={}; dt={}", lcode, group, dt);
			zAddMessage(ProtocolControlStatus.ERROR + "LoadCtrlBuf - !" + error);
		}
		return result;
	}
}
