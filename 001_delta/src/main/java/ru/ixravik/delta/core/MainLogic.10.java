package ru.ixravik.delta.core;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.utils.StringUtils;

public final class MainLogic extends MainLogicFunc {

	private static final Logger log = LoggerFactory.getLogger(MainLogic.class);

	/**
	 * Separator of code point 1 used to build composite keys: strcode, separator, key_r, and the
	 * separator plus kds suffix for strbik.
	 */
	private static final String _cn_ = new String(new byte[] { 1 });

	private final DateTimeFormatter DATETIMEFORMATTER_ddMMyyyy = DateTimeFormatter.ofPattern("ddMMyyyy");
	private int CalcFlag = 0;

	private ValueIndexCache ValueIndex;
	boolean CtrlDebug = false;

	private final ThreadVariable tv = MainLogicMultiThreads.isMultiThreads() ? new ThreadVariable.MultiThread() : new ThreadVariable.SingleThread();
	private String date;
	
	private List<Element> elements = null;
	/**
	 * Строит набор строк Map<String,Map<String,String>> skb для кода данных dcode
	 */
	private Map<String, Map<String, String>> getSkbArray(String lCode, String dcode, StoreDataModel.CtrlBuf ctrlBuf) {
		// если код данных $strcode или задан параметр code.DataOnly,
		// берутся только имеющиеся данные
		String codeDataOnly = ctrlBuf.add_info.get("code.DataOnly");

		// Data-only path. The rows are the cached maps themselves, mutated in place, and are keyed
		// by strcode only, so an equal strcode under another key_r replaces the earlier row.
		// Insertion order is kept unless there is more than one row and "NoSort" is not set.
		if ("$strcode".equals(dcode) || codeDataOnly != null) {
			Map<String, Map<String, String>> skbMap = new LinkedHashMap<>();
			StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(dcode);
			if (codeMap != null) {
				for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
					for (Map.Entry<String, Map<String, String>> strMapEntry : keyrMapEntry.getValue().entrySet()) {
						Map<String, String> colMap = strMapEntry.getValue();
						if (ctrlBuf.rowfilter != null) {
							String result = CalculateM(ctrlBuf.rowfilter, colMap);
							// A row passes the filter only when it evaluates to exactly "1".
							if (!"1".equals(result))
								continue;
						}
						colMap.put("strcode", strMapEntry.getKey());
						colMap.put("key_r", keyrMapEntry.getKey());
						skbMap.put(strMapEntry.getKey(), colMap);
					}
				}

				if (skbMap.size() > 1 && !"NoSort".equals(codeDataOnly)) {
					skbMap = new TreeMap<>(skbMap);
				}
			}
			return skbMap;
		}

		Map<String, Map<String, String>> skbMap = new TreeMap<>();
		Map<String, Map<String, String>> sMap = new TreeMap<>();
		
		// Alias for use inside the anonymous callbacks below. sMap is reassigned later, so it
		// cannot be captured directly, but both callbacks finish before that reassignment.
		Map<String, Map<String, String>> sMap__ = sMap;
		 
		final Set<String> keyrSet = new HashSet<String>();
				// сначала проверяем на существование каких-либо strcode
		if (ctrlBuf.bStrCodeExist) {
			// данные берутся из кэша, если код в нём есть, иначе из БД
			if (ValueIndex.contains(dcode)) {
			  StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(dcode);
			  
			  if (codeMap != null) {
				 
			    for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
                    for (Map.Entry<String, Map<String, String>> strMapEntry : keyrMapEntry.getValue().entrySet()) {
                          // "$prevdt$" is the name zGetPrevDate caches its value under, so it is
                          // not treated as a data row.
                          if (!"$prevdt$".equals(strMapEntry.getKey())) {
                              Map<String, String> colMap = strMapEntry.getValue();
                              colMap.put("strcode", strMapEntry.getKey());
                              colMap.put("key_r", keyrMapEntry.getKey());
                              sMap.put(strMapEntry.getKey(), colMap);
                              
                              keyrSet.add(keyrMapEntry.getKey());
                          }
                    }
			    }
			    
			  }
			} else {
				MetaDAO.queryLdvFinDatalByBikAndDateAndCode(dataModel, dcode, new MetaDAO.ConsumerStrcodeKeyr() {					
					@Override
					public void accept(String strcode, String key_r) {
						Map<String, String> hstr = new HashMap<>();
						hstr.put("strcode", strcode);
						hstr.put("key_r", key_r);
						sMap__.put(strcode, hstr);
						
						keyrSet.add(key_r);
					}
				});
			}
			
			MetaDAO.queryLdvFinStringForSkbArray(dataModel.getDtAsDate(), dcode, new MetaDAO.ConsumerStrcode() {				
				@Override
				public void accept(String strcode) {
					// Strings known for the date but absent from the data are added with key_r
					// "$empty$".
					if (!sMap__.containsKey(strcode)) {
						Map<String, String> sstr = new HashMap<String, String>();
						sstr.put("strcode", strcode);
						sstr.put("key_r", "$empty$");
						sMap__.put(strcode, sstr);
					}
				}
			});
		}

		if (ctrlBuf.bKeyRExist) {			
			if (keyrSet.isEmpty()) {
				// данные берутся из кэша, если код в нём есть, иначе из БД
				if (ValueIndex.contains(dcode)) {
				  StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(dcode);
				  
				  if (codeMap != null) {				 
				    for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
				      Map<String, Map<String, String>> strMap = keyrMapEntry.getValue();	
				      // A key_r counts only if it holds some row other than "$prevdt$".
				      if (strMap.size() > 1 || (strMap.size() == 1 && !strMap.containsKey("$prevdt$"))) {
				        keyrSet.add(keyrMapEntry.getKey());
				      }
				    }
				    
				  }
				} else {
					keyrSet.addAll(MetaDAO.queryKEYRinLdvFinDatalByBikAndDateAndCode(dataModel, dcode));
				}
			}


			// With no strcode rows, each key_r becomes its own row with an empty strcode.
			if (sMap.isEmpty()) {
				for (String key_r : keyrSet) {
					if (!sMap.containsKey(key_r)) {
						Map<String, String> sstr = sMap.get(key_r);
						if (sstr == null) {
							sstr = new HashMap<String, String>();
						}
						sstr.put("strcode", "");
						sstr.put("key_r", key_r);
						sMap.put(key_r, sstr);
					}
				}
			} else {
				// Cross product of every strcode with every key_r, keyed strcode + separator +
				// key_r. For example, 2 strcodes and 3 key_r give 6 rows. The new maps hold only
				// strcode and key_r, not the column values collected above.
				Map<String, Map<String, String>> kMap = new TreeMap<>();

				for (Map.Entry<String, Map<String, String>> entry : sMap.entrySet()) {
					String InDex = entry.getKey();
					for (String key_r : keyrSet) {
						String skey = InDex + _cn_ + key_r;
						if (!sMap.containsKey(skey)) {
							Map<String, String> sstr = sMap.get(skey);
							if (sstr == null) {
								sstr = new HashMap<String, String>();
							}
							sstr.put("strcode", InDex);
							sstr.put("key_r", key_r);
							kMap.put(skey, sstr);
						}
					}
				}
				sMap = kMap;
			}
		}

		if (sMap.size() > 0) {

			String frmSort = ctrlBuf.add_info.get("sort");
			List<Element> elementSort = null;
			if (frmSort != null && !frmSort.isEmpty()) {				
				 elementSort = parse(frmSort);
			}

			String frmDist = ctrlBuf.add_info.get("code.distinct");
			List<Element> elementCodeDistinct = null;
			if (frmDist != null && !frmDist.isEmpty()) {
				 elementCodeDistinct = parse(frmDist);
			}

			for (Map.Entry<String, Map<String, String>> entry : sMap.entrySet()) {
				Map<String, String> sol = entry.getValue();
				String InDex = entry.getKey();
				String tmp;
				
				if (elementSort != null) {
					CoreFactory.setMacro(elementSort, sol);					
					tmp = zRemS(CalculateM(elementSort, sol)); 
					sol.put("$sort$", tmp);														
					// Prefixing the sort value makes the TreeMap order rows by it first, then by
					// the old key. For example, sort "05" and key "A" give "05_A". The comparison
					// is by string, so "10" sorts before "9".
					InDex = tmp + "_" + InDex;
				}

				if (elementCodeDistinct != null) {			
					CoreFactory.setMacro(elementCodeDistinct, sol);	
					
					tmp = zRemS(CalculateM(elementCodeDistinct, sol));
					sol.put("$dist$", tmp);
					// The key becomes the distinct value alone, so rows with an equal value
					// overwrite each other and the last one in key order wins. This also drops any
					// sort prefix.
					InDex = tmp;
				}

				// Rows whose key evaluates to an empty string are dropped.
				if (!InDex.isEmpty()) {
					skbMap.put(InDex, sol);
				}
				
			}
		}

		if (ctrlBuf.bStrBikExist) {
			String kds = dataModel.getKdsBase();

			if (skbMap.size() > 0) {
				Map<String, Map<String, String>> tmpMap = new TreeMap<>();
				
				for (Map.Entry<String, Map<String, String>> skbEntry : skbMap.entrySet()) {
					Map<String, String> scol = skbEntry.getValue();
					// Each key gets separator + kds appended. The column name carries the
					// separator here but is plain "strbik" in the empty case below.
					scol.put(_cn_ + "strbik", kds);
					tmpMap.put(skbEntry.getKey() + _cn_ + kds, scol);
				}
				 
				skbMap.clear();
				skbMap.putAll(tmpMap);
			} else {
				Map<String, String> hstr = new HashMap<String, String>();
				hstr.put("strbik", kds);
				skbMap.put(kds, hstr);
			}
		}

		return skbMap;
	}

	private String zIIF(List<String> params) {

		String tmp, tmp1;
		return (params.get(0).equals("1"))
				? ((isMetadata(tmp = params.get(1)) ? CalculateM(storageElements.get(tmp), null, CoreFunc.IIF) : tmp))
				: ((isMetadata(tmp1 = params.get(2)) ? CalculateM(storageElements.get(tmp1), null, CoreFunc.IIF)
						: tmp1));

	}

	// sarg1 = Код Данных
	// sarg2 = Код показателя
	private String zNSum(List<String> params) {

		String sarg1 = params.get(0);
		String sarg2 = params.get(1);
		String sarg3 = params.get(2);

		List<Element> elements = parseOrGet(sarg3);

		boolean pCtrlDebug = CtrlDebug;
		// Debug output is suppressed while the filter runs per row. The finally block restores it
		// on every exit, including the early "0" returns.
		CtrlDebug = false;

		try {
			BigDecimal dRes = BigDecimal.ZERO;
			String result, value;
			int iResCount = 0;

			// A constant-true filter skips evaluation, and every row is summed.
			boolean bOnlySum = elements != null
					? (elements.equals(ELEMENTS_ONE_EQUAL) || elements.equals(ELEMENTS_ONE_EQUAL_ONE))
					: false;

			boolean bCompExist = bOnlySum ? false : CoreFactory.containsComp(elements);

			if (ValueIndex.contains(sarg1)) {
			  StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(sarg1);
			  
			  if (codeMap != null) {
				for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
				  Map<String, Map<String, String>> strMap = keyrMapEntry.getValue();
				  if (strMap != null) {
					for (Map.Entry<String, Map<String, String>> strMapEntry : strMap.entrySet()) {
				      Map<String, String> colMap = strMapEntry.getValue();
					  if (colMap != null) {

						result = null;
						
						if(!bOnlySum)
						  result = bCompExist ? CalculateM2(elements, colMap, strMapEntry.getKey(), keyrMapEntry.getKey())
								: CalculateM(elements);
							

						// Only a result of "0" rejects a row; any other value, including empty,
						// accepts it.
						if (bOnlySum || !zRemS(result).equals("0")) {

							value = colMap.get(sarg2);
							if (value != null && !value.isEmpty()) {
								try {
									dRes = dRes.add(new BigDecimal(value));
									// In this branch only rows with a non-empty parsable value are
									// counted.
									iResCount++;
								} catch (NumberFormatException e) {
									MakeMessage("Ошибка преобразования строки в число '" + value + "': " + e.getMessage(), "NSum");
									// One unparsable value makes the whole sum "0".
									return "0";
								}
							}
							CalcFlag = 1;
						}
					  }
					}
				  }
				}
			  }
			} else {
                for (String[] row : MetaDAO.queryLdvFinDatalByBikAndDateAndCode(dataModel, sarg1)) {

					Map<String, String> colMap = var2Map(row[2]);

					result = bCompExist ? CalculateM2(elements, colMap, row[0], row[1]) : CalculateM(elements);

					if (!zRemS(result).equals("0")) {
						value = colMap.get(sarg2);
						if (value != null) {
							try {
								dRes = dRes.add(new BigDecimal(value));
							} catch (NumberFormatException e) {
								log.error("zNSum: Ошибка преобразования строки в число '{}': {}", value,
										e.getMessage());
								return "0";
							}
						}

						CalcFlag = 1;
						// In this branch every accepted row is counted, even one without a value.
						iResCount++;
					}
				}
			}

			String SumMode = zRemS(zGetVar("$SumMode$"));
			// With SumMode "1", no counted rows yields "" rather than "0".
			if (SumMode.equals("1") && iResCount == 0) {
				return "";
			}
			return getBigDecimalValue(dRes);
		} finally {			
			CtrlDebug = pCtrlDebug;
		}

	}

	private String zNCount(final String sarg1, final String sarg2) {

		boolean pCtrlDebug = CtrlDebug;
		CtrlDebug = false;

		try {
			List<Element> elements;

			boolean bOnlyCount, bCompExist;

			// Without a filter every row is counted, and the count query is used when the code is
			// not cached.
			if (sarg2 == null) {
				elements = null;
				bOnlyCount = true;
				bCompExist = false;

			} else {
				elements = parseOrGet(sarg2);

				bOnlyCount = (elements.equals(ELEMENTS_ONE_EQUAL) || elements.equals(ELEMENTS_ONE_EQUAL_ONE));

				bCompExist = bOnlyCount ? false : CoreFactory.containsComp(elements);
			}
			String result;
			long nCount = 0;

			if (ValueIndex.contains(sarg1)) {
			  StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(sarg1);
			  
			  if (codeMap != null) {
				for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
				  Map<String, Map<String, String>> strMap = keyrMapEntry.getValue();
				  if (strMap != null) {

					if (bOnlyCount) {
						nCount += strMap.size();
					} else {
						for (Map.Entry<String, Map<String, String>> strMapEntry : strMap.entrySet()) {
                            Map<String, String> colMap = strMapEntry.getValue();
	                        if (colMap != null) {

                                result = bCompExist
                                        ? CalculateM2(elements, colMap, strMapEntry.getKey(), keyrMapEntry.getKey())
                                        : CalculateM(elements);

                                if (!zRemS(result).equals("0")) {
                                    nCount += 1;
                                }
                            }
						}
					}
				  }
				}
			  }
			} else if (bOnlyCount) {
				 nCount = MetaDAO.queryCountLdvFinDatalByBikAndDateAndCode(dataModel, sarg1);					
			} else {
                for (String[] row : MetaDAO.queryLdvFinDatalByBikAndDateAndCode(dataModel, sarg1)) {

					result = bCompExist ? CalculateM2(elements, var2Map(row[2]), row[0], row[1]) : CalculateM(elements);
					if (!zRemS(result).equals("0")) {
						nCount += 1;
					}
				}
			}

			return String.valueOf(nCount);

		} finally {
			CtrlDebug = pCtrlDebug;
		}

	}

	private String zMinus(String nmonth) {

		// A non-integer argument is taken as a data code, and its previous date is returned as
		// DDMMYYYY.
		if (!StringUtils.isInteger(nmonth)) {
			return zGetPrevDate(nmonth, true);
		}

		try {
			int monthsToSubtract = to_int(nmonth);

			String arg2;

			LocalDate date;
			if (monthsToSubtract == 0) {
				arg2 = zRemS(zGetVar("$DateForGetDate$"));
				if (!arg2.isEmpty()) {
					// An 8-character value is taken as DDMMYYYY and converted to the ISO form
					// LocalDate.parse expects.
					arg2 = (arg2.length() == 8) ? zD2ODBC(arg2) : arg2;

					date = LocalDate.parse(arg2);
				} else {
					date = LocalDate.parse(dataModel.getDtBase());
				}
			} else {
				// A negative count adds months. A day past the end of the target month is clamped,
				// so the 31st minus one month into a 30-day month gives the 30th.
				date = LocalDate.parse(dataModel.getDt()).minusMonths(monthsToSubtract);
			}

			return date.format(DATETIMEFORMATTER_ddMMyyyy);
		} catch (Exception e) {
			log.error("{}: {}", nmonth, StackTrace.getPrintStackTrace(e, this.getClass()));
		}

		// Any parse or format failure is logged and yields "".
		return "";
	}

	private String zGetPrevDate(String dcode, boolean ddmmyyyy) {
		String value = dataModel.getColumnValueBase("$prevdt$", "$prevdt$", "$empty$", dcode);
		if(value.isEmpty()) {
			// On a cache miss the date is read from the database with "1900-01-01" as the
			// fallback, and the result is cached even so.
			value = MetaDAO.getDateFromLdvFinDatalByCodeAndBdate(dcode, dataModel.getDtAsDate(), dataModel.getKdsInt(),
					"1900-01-01");
			dataModel.setColMapValueBase("$prevdt$", "$prevdt$", "$empty$", dcode, value);
		}
		
		switch (value.length()) {
		case 8:
			// DDMMYYYY
			if (ddmmyyyy)
				return value;
			return zD2ODBC(value);
		case 10:
			// YYYY-MM-DD
			if (ddmmyyyy) {
				char[] chars = value.toCharArray();
				// Reorders YYYY-MM-DD into DDMMYYYY by character positions.
				return new StringBuilder().append(chars, 8, 2).append(chars, 5, 2).append(chars, 0, 4).toString();
			}
			return value;
		default:
			log.error("zGetPrevDate: неизвестный формат даты '{}'", value);
		}

		// Any length other than 8 or 10 yields "$Error$".
		return "$Error$";
	}

	// sarg1 = Данные
	// sarg2 = Код
	private String zRetBuf(List<String> params) {
		String value = params.get(0);
		// Stores the value under the code in the thread variable buffer and passes it through
		// unchanged.
		tv.BufVarForRetBuf(params.get(1), value);
		return value;
	}

	// sarg1 = Данные
	// sarg2 = Код валидации
	private String zValid(List<String> params) {
		String value = null;
		try {
			String sarg1 = params.get(0);
			String sarg2 = params.get(1).toLowerCase();
			if (sarg2.equals("gosreg")) {
				value = Valid._gosreg(sarg1);

				// gosreg and isin return the message itself, or "" when there is none.
				return value == null ? "" : value;
			}
			if (sarg2.equals("isin")) {
				value = Valid._isin(sarg1);

				return value == null ? "" : value;
			}

			if (sarg2.equals("11")) {
				value = Valid._11(sarg1);
			} else if (sarg2.equals("4")) {
				value = Valid._4x(sarg1, true);
			} else if (sarg2.equals("44")) {
				value = Valid._4x(sarg1, false);
			} else if (sarg2.equals("9")) {
				value = Valid._9(sarg1, zLoadBufSvSpr(), new PsdFuncHelper(this));
			} else if (sarg2.equals("inn")) {
				// inn and innr return Valid's result directly, and the finally block appends
				// nothing because value is still null.
				return Valid._inn(sarg1, true);
			} else if (sarg2.equals("innr")) {
				return Valid._inn(sarg1, false);
			} else {
				log.warn("Неизвестный тип: '{}'", sarg2);
			}
		} finally {
			if (value != null) {
				// Any message from the other checks is appended to the accumulated error text.
				tv.ErrMessProc(tv.ErrMessProc() + value);
			}
		}

		// "1" means no message, including for an unknown type; "0" means a message was produced.
		return value == null ? "1" : "0";
	}

	private String zBigDig(String sarg1, String oper, String sarg2, String sprec, boolean nullIfError) {
		// A single empty operand counts as 0, and only both empty give "".
		if (sarg1.isEmpty() && sarg2.isEmpty())
			return "";

		BigDecimal a, b;

		sarg1 = sarg1.replace(',', '.');
		if (sarg1.isEmpty())
			sarg1 = "0";
		sarg2 = sarg2.replace(',', '.');

		if (sarg2.isEmpty())
			sarg2 = "0";

		try {
			a = new BigDecimal(sarg1);
		} catch (Exception e) {
			MakeMessage("Ошибка преобразования строки '" + sarg1 + "' в число, операция " + oper, "BigDig");
			return nullIfError ? null : "0";
		}

		try {
			b = new BigDecimal(sarg2);
		} catch (Exception e) {
			MakeMessage("Ошибка преобразования строки '" + sarg2 + "' в число, операция " + oper, "BigDig");
			return nullIfError ? null : "0";
		}

		// A multi-character operator becomes a tab character, which matches no code and ends in
		// the warning branch.
		char operator = (oper.length() == 1) ? oper.charAt(0) : (char) 9;

		int prec = to_int(sprec);

		BigDecimal res = null;

		if (operator == '1') {
			res = a.multiply(b);
		} else if (operator == '2') {
			// Division by zero gives 0. Otherwise the quotient is rounded HALF_UP to prec places.
			res = b.signum() == 0? BigDecimal.ZERO : a.divide(b, prec, RoundingMode.HALF_UP);
		} else if (operator == '3') {
			res = a.add(b);
		} else if (operator == '4') {
			res = a.subtract(b);
		}

		if (res != null) {
			if (operator != '2') {
				res = res.setScale(prec, RoundingMode.HALF_UP);
			}
			// Whole results lose trailing zeros. For example, 2.50 times 2 with prec 2 gives "5",
			// while 1/3 with prec 2 gives "0.33".
			if (res.remainder(BigDecimal.ONE).signum() == 0) {
				res = res.stripTrailingZeros();
			}
			sarg1 = res.toPlainString();
		} else {

			int compare = a.compareTo(b);

			if (operator == '5') {
				sarg1 = compare == 0 ? "1" : "0";
			} else if (operator == '6') {
				sarg1 = compare > 0 ? "1" : "0";
			} else if (operator == '7') {
				sarg1 = compare < 0 ? "1" : "0";
			} else if (operator == '8') {
				sarg1 = compare >= 0 ? "1" : "0";
			} else if (operator == '9') {
				sarg1 = compare <= 0 ? "1" : "0";
			} else {
				// For an unsupported operator, the first operand is returned with its comma turned
				// into a dot.
				log.warn("Неподдерживаемый оператор '{}'", oper);
			}
		}

		return sarg1;
	}

	
}
