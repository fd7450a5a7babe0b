/*
 * Streams an XML document through SAX callbacks, keeping the backslash-joined path of the current
 * element and looking that path up in a rule table loaded as "$ParseList$" from the data model.
 * The "type" letters of a rule choose the actions: 'w' and 's' evaluate alias/expr pairs when the
 * element opens, 'e' and 'k' collect its text and evaluate them when it closes, and 'q' clears the
 * scratch buffer. Results go to funcs.LoadBuf, local variables, per-element values in mapEl, the
 * strbuff scratch map or files. startDocument must run first because it loads the rules and starts
 * the optional progress threads, which endDocument or close_stat_thread stop.
 */
package ru.ixravik.delta.core.xml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.base.HighPriorityThread;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.PsdFuncHelper;
import ru.ixravik.delta.core.StoreDataModel;
import ru.ixravik.delta.exception.CancelByUserException;

public class MyContentX extends DefaultHandler  {
	private static final Logger log = LoggerFactory.getLogger(MyContentX.class);
	
	/**
	 * Joins element names into nodeNameFull (e.g. "root\item") and builds attribute keys in map;
	 * endElement cuts the path back at its last occurrence.
	 */
	static final char NODENAME_DELIMER = '\\';
	
	/**
	 * The interrupt check runs only when the counter is a nonzero multiple of this, e.g. cnt 7000
	 * is checked as the 7001st element opens.
	 */
	private final static int COUNT_CHECK_TO_CANCEL = 7_000;
	
	private final AsyncProcessReport asyncProcessReport;
	private final PsdFuncHelper funcs;
	private final boolean CtrlDebug;
	private Thread threadInfo;
	private Thread threadReport;
	private StoreDataModel dataModel;
	private StoreDataModel.StoreCodeMap parseList;
	private String kds;
	private String dt;
	private boolean onlyTest = false;
	/**
	 * Volatile because threadInfo reads it from another thread; setCnt can preset it, which shifts
	 * both the cancel check and the maxCnt limit.
	 */
	private volatile long cnt = 0;
	/**
	 * Zero or less means no element limit.
	 */
	private long maxCnt = 0;
	/**
	 * Compared with funcs.getErrorCount() in 'q' rules; only exceeding it adds the warning text.
	 */
	private int maxLenErr = 1_000_000_000; // Длина протокола ошибок

	/**
	 * Scratch values written by 'w' and 'k' rules, read back as a fallback when an expr name is
	 * not an attribute, and emptied by 'q'.
	 */
	private Map<String, String> strbuff = new HashMap<>();
	/**
	 * Names visible to expressions of the current rule element; rebuilt at each rule-bearing
	 * startElement and extended with "$NodeValue$" at its end.
	 */
	private Map<String, String> attribute = new HashMap<>();
	/**
	 * Holds attribute values under full-path keys; stepIt at a rule element's start and freeStep
	 * at its end are always called in pairs.
	 */
	private MapX map = new MapX();
	private MapEl mapEl = new MapEl(NODENAME_DELIMER);
	private String nodeNameFull = ""; // Xpath текущего элемента
	/**
	 * Null means text is not collected; set to "" for types e, k, w and s so characters() starts
	 * appending.
	 */
	private String nodeValue = null; // Значение элемента (для type='e')
	private OperationTime ot = new OperationTime();
	private String formName;
	private HighPriorityThread highPriorityThread;
	private String fileName;
	/**
	 * Kept in an AtomicReference because threadReport polls it from its own thread.
	 */
	private AtomicReference<Locator> locator = new AtomicReference<>(null);

	public MyContentX(MainLogic instance, String fileName) {
		this.asyncProcessReport = instance.getAsyncProcessReport();
		this.funcs = new PsdFuncHelper(instance);
		this.CtrlDebug = funcs.isCtrlDebug();
		this.fileName = fileName;
	}
	
	@Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
		// Checked before the increment, so the count of already opened elements decides when to
		// test.
		if (cnt >= COUNT_CHECK_TO_CANCEL && (cnt % COUNT_CHECK_TO_CANCEL == 0)) {
			if (Thread.currentThread().isInterrupted()) {
				throw new CancelByUserException();
			}
		}
		// With maxCnt 10 the 11th element raises the limit exception.
		this.cnt++;
		
		if (maxCnt > 0 && cnt > maxCnt) {
			throw new MySAXTerminatorException(String.format("Превышено максимальное количество элементов (%d)", maxCnt));
		}
		
		// localName is empty when the parser is not namespace-aware, so the qualified name is used
		// instead.
		String nodeName = localName.isEmpty() ? qName : localName;
		// Test mode only counts elements and records the root name (on cnt 1, so only if the
		// counter started at 0); endElement also returns early, so the path stays empty.
		if (onlyTest) {
			if (cnt == 1 && !nodeName.isEmpty()) {
				funcs.zSetEl("$XML$", "XML", "$NodeRootName$", nodeName); 
			}
			return;
		}
		// An empty path means this is the root element.
		if (this.nodeNameFull.isEmpty()) {
			if (!nodeName.isEmpty()) {
				formName = nodeName;
				funcs.zSetEl("$XML$", "XML", "$NodeRootName$", nodeName); 
			}
		} else {
			this.nodeNameFull = this.nodeNameFull + NODENAME_DELIMER;
		}
		this.nodeNameFull = this.nodeNameFull + nodeName;
		this.nodeValue = null;
		this.attribute.clear();
		if (CtrlDebug) {
			funcs.WriteDebugFile("\r\n\t%s", this.nodeNameFull);
		}
		// An empty type means no rule for this path, so attributes are not gathered and map is not
		// stepped.
		var type = getColumnValue(nodeNameFull, "$empty$", "type");
		if (!type.isEmpty()) {
			// Later puts win: inherited map values, then mapEl values for this path, then own
			// attributes, then the three "$...$" entries.
			this.attribute.putAll(this.map);
			this.attribute.putAll(this.mapEl.get(this.nodeNameFull));
			int i = atts.getLength();
			// Each attribute is also stored under its full path, e.g. "root\item\id", for later
			// lookups through map.
			while (i-- > 0) {
				String name = atts.getLocalName(i);
				if (name.isEmpty()) name = atts.getQName(i);
				if (name.isEmpty()) name = atts.getURI(i);
				String value = atts.getValue(i);
				this.attribute.put(name, value);
				this.map.put(nodeNameFull + NODENAME_DELIMER + name, value);
			}
			this.map.stepIt();
			this.attribute.put("$XmlNs$", uri);
			this.attribute.put("$NodeName$", nodeName);
			this.attribute.put("$FullNodeName$", nodeNameFull);
			
			// These types need the element text in endElement.
			if (type.indexOf('e') != -1 || type.indexOf('k') != -1) {
				this.nodeValue = "";
			}
			if (type.indexOf('w') != -1) {//Описание и присвоение переменной
				this.nodeValue = "";
				if (CtrlDebug) {
					funcs.WriteDebugFile(" Ok %s (w)", getTime());
					funcs.WriteDebugFile(" %s ->", this.attribute);
				}
				// The "$empty$" row gives the pair count in "cnt"; rows "1".."cnt" hold alias and
				// expr, and parseInt throws if "cnt" is missing or not numeric.
				Map<String, String> map = getKeyr(this.nodeNameFull, "$empty$");
				if (map != null) {
					int NumArgCount = Integer.parseInt(map.get("cnt"));
					for (var j = 1; j <= NumArgCount; j++) {
						map = getKeyr(this.nodeNameFull, Integer.toString(j));
						if (map != null) {
							String att_name = map.get("alias");
							if (MainLogic.isMetadata(att_name)) att_name = CalculateMNoWriteJDebug(att_name);

							String att_value = map.get("expr");
							if (MainLogic.isMetadata(att_value)) {
								att_value = CalculateMNoWriteJDebug(att_value);
							} else {
								// A plain expr is an attribute name; if absent, strbuff is tried,
								// else the value is "".
								String value = this.attribute.get(att_value);
								if (value == null) {
									value = this.strbuff.getOrDefault(att_value, "");
								}
								att_value = value;
							}
							// Alias prefix picks the target; remaining names go to LoadBuf or
							// strbuff only when both name and value are non-empty.
							if (att_name.startsWith("$el$")) {
								this.mapEl.put(this.nodeNameFull, att_name, att_value);
							} else if (att_name.startsWith("$varloc$")) {
								funcs.zSetVarLocal(att_name, att_value);
							} else {
								if (CtrlDebug) {
									funcs.WriteDebugFile(" %s=%s ", att_name, att_value);
								}
								if (!att_value.isEmpty() && !att_name.isEmpty()) {
									// The length test requires a name after the prefix, e.g.
									// "$var$SUM" loads variable "SUM".
									if (att_name.length() > 5 && att_name.startsWith("$var$")) {
										funcs.LoadBuf(kds, dt, "$", "$", att_name.substring(5), "$empty$", att_value);
									} else {
										this.strbuff.put(att_name, att_value);
									}
								}
							}
						}
					}
				}
			}
			if (type.indexOf('s') != -1) { // присвоение в буфер скрипта
				this.nodeValue = "";
				if (CtrlDebug) {
					funcs.WriteDebugFile(" Ok %s (s)", getTime());
					funcs.WriteDebugFile(" %s ->", this.attribute);
				}
				// Unlike 'w', code, strcode and key_r come from the header row and plain expr
				// names are looked up only in attributes.
				Map<String, String> map = getKeyr(this.nodeNameFull, "$empty$");
				if (map != null) {
					var code = map.get("code");
					if (MainLogic.isMetadata(code)) code = CalculateMNoWriteJDebug(code);
					var strcode = map.get("strcode");
					if (MainLogic.isMetadata(strcode)) strcode = CalculateMNoWriteJDebug(strcode);
					var key_r = map.get("key_r");
					if (MainLogic.isMetadata(key_r)) key_r = CalculateMNoWriteJDebug(key_r);
					if (CtrlDebug) {
						funcs.WriteDebugFile(" $code$=%s $strcode$=%s $key_r$=%s ", code, strcode, key_r);
					}
					var NumArgCount = Integer.parseInt(map.get("cnt"));
					for (var j = 1; j <= NumArgCount; j++) {
						map = getKeyr(this.nodeNameFull, Integer.toString(j));
						if (map != null) {
							var att_name = map.get("alias");
							if (MainLogic.isMetadata(att_name)) att_name = CalculateMNoWriteJDebug(att_name);
							var att_value = map.get("expr");
							if (MainLogic.isMetadata(att_value)) {
								att_value = CalculateMNoWriteJDebug(att_value);
							} else {
								att_value = this.attribute.getOrDefault(att_value, "");
							}
							if (att_name.startsWith("$el$")) {
								this.mapEl.put(this.nodeNameFull, att_name, att_value);
							} else if (att_name.startsWith("$varloc$")) {
								funcs.zSetVarLocal(att_name, att_value);
							} else {
								if (CtrlDebug) {
									funcs.WriteDebugFile(" %s=%s ", att_name, att_value);
								}
								// Here a "$var$" alias is loaded even with an empty value; other
								// targets need a non-empty value.
								if (att_name.length() > 5 && att_name.startsWith("$var$")) {
									funcs.LoadBuf(kds, dt, "$", "$", att_name.substring(5), "$empty$", att_value);
								} else 
									if (!att_value.isEmpty()) {
										if (att_name.length() > 6 && att_name.startsWith("$file$")) { // Запись значения в файл
											// An I/O failure is only logged, and parsing goes on.
											try (OutputStreamWriter xFile = funcs.getFileWriter(att_name.substring(6), true)) {
												xFile.write(att_value);
											} catch (IOException exception) {
												log.error("startElement", exception);
											}
										} else {
											// A buffer write happens only when name, code, strcode
											// and key_r are all non-empty.
											if (!att_name.isEmpty() && !strcode.isEmpty() && !code.isEmpty() && !key_r.isEmpty()) {
												funcs.LoadBuf(kds, dt, code, strcode, att_name, key_r, att_value);
											}
										}
									}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (onlyTest) return;
		// The path is not yet trimmed, so this reads the same rule that startElement used.
		var type = getColumnValue(nodeNameFull, "$empty$", "type");
		if (!type.isEmpty()) {
			// Text gathered since the element opened; "" when collection was off.
			this.attribute.put("$NodeValue$", this.nodeValue == null ? "" : this.nodeValue);
			if (type.indexOf('e') != -1) { // присвоение значения элемента в переменную
				if (this.CtrlDebug) {
					funcs.WriteDebugFile("\r\n\t%s Ok %s (e)", this.nodeNameFull, getTime());
					funcs.WriteDebugFile(" %s ->", this.attribute);
				}
				// Same pair handling as 's' in startElement, but now "$NodeValue$" is available to
				// expressions.
				Map<String, String> map = getKeyr(this.nodeNameFull, "$empty$");
				if (map != null) {
					var code = map.get("code");
					if (MainLogic.isMetadata(code)) code = CalculateMNoWriteJDebug(code);
					var strcode = map.get("strcode");
					if (MainLogic.isMetadata(strcode)) strcode = CalculateMNoWriteJDebug(strcode);
					var key_r = map.get("key_r");
					if (MainLogic.isMetadata(key_r)) key_r = CalculateMNoWriteJDebug(key_r);
					if (CtrlDebug) {
						funcs.WriteDebugFile(" $code$=%s $strcode$=%s $key_r$=%s ", code, strcode, key_r);
					}
					var NumArgCount = Integer.parseInt(map.get("cnt"));
					for (var j = 1; j <= NumArgCount; j++) {
						map = getKeyr(this.nodeNameFull, Integer.toString(j));
						if (map != null) {
							var att_name = map.get("alias");
							if (MainLogic.isMetadata(att_name)) att_name = CalculateMNoWriteJDebug(att_name);
							var att_value = map.get("expr");
							if (MainLogic.isMetadata(att_value)) {
								att_value = CalculateMNoWriteJDebug(att_value);
							} else {
								att_value = this.attribute.getOrDefault(att_value, "");
							}
							if (att_name.startsWith("$el$")) {
								this.mapEl.put(this.nodeNameFull, att_name, att_value);
							} else if (att_name.startsWith("$varloc$")) {
								funcs.zSetVarLocal(att_name, att_value);
							} else {
								if (CtrlDebug) {
									funcs.WriteDebugFile(" %s=%s ", att_name, att_value);
								}
								if (att_name.length() > 5 && att_name.startsWith("$var$")) {
									funcs.LoadBuf(kds, dt, "$", "$", att_name.substring(5), "$empty$", att_value);
								} else 
								if (!att_value.isEmpty()) {
									if (att_name.length() > 6 && att_name.startsWith("$file$")) { // Запись значения в файл
										try (OutputStreamWriter xFile = funcs.getFileWriter(att_name.substring(6), true)) {
											xFile.write(att_value);
										} catch (IOException exception) {
											log.error("endElement", exception);
										}
									} else 
										if (!att_name.isEmpty() && !strcode.isEmpty() && !code.isEmpty() && !key_r.isEmpty()) {
											funcs.LoadBuf(kds, dt, code, strcode, att_name, key_r, att_value);
										}
								}
							}
						}
					}
				}
			}
			if (type.indexOf('k') != -1) { // сохранение в стеке значения элемента
				if (CtrlDebug) {
					funcs.WriteDebugFile("\r\n\t%s Ok %s (k)", this.nodeNameFull, getTime());
					funcs.WriteDebugFile(" %s ->", this.attribute);
				}
				Map<String, String> map = getKeyr(this.nodeNameFull, "$empty$");
				if (map != null) {
					var NumArgCount = Integer.parseInt(map.get("cnt"));
					for (var j = 1; j <= NumArgCount; j++) {
						map = getKeyr(this.nodeNameFull, Integer.toString(j));
						if (map != null) {
							var att_name = map.get("alias");
							if (MainLogic.isMetadata(att_name)) att_name = CalculateMNoWriteJDebug(att_name);
							var att_value = map.get("expr");
							// Since strbuff is added last, its values override attributes with the
							// same name during evaluation.
							if (MainLogic.isMetadata(att_value)) {
								var tmp = attribute; // на время вычисления атрибуты дополняются буфером, затем восстанавливаются
								try {
									attribute = new HashMap<>();
									attribute.putAll(tmp);
									attribute.putAll(strbuff);
									att_value = CalculateMNoWriteJDebug(att_value);
								} finally {
									attribute = tmp;
								}
							} else {
								String value = this.attribute.get(att_value);
								if (value == null) {
									value = this.strbuff.getOrDefault(att_value, "");
								}
								att_value = value;
							}
							if (att_name.startsWith("$el$")) {
								this.mapEl.put(this.nodeNameFull, att_name, att_value);
							} else if (att_name.startsWith("$varloc$")) {
								funcs.zSetVarLocal(att_name, att_value);
							} else {
								if (CtrlDebug) {
									funcs.WriteDebugFile(" %s=%s ", att_name, att_value);
								}
								if (!att_value.isEmpty() && !att_name.isEmpty()) {
									if (att_name.length() > 5 && att_name.startsWith("$var$")) {
										funcs.LoadBuf(kds, dt, "$", "$", att_name.substring(5), "$empty$", att_value);
									} else {
										this.strbuff.put(att_name, att_value);
									}
								}
							}
						}
					}
				}
			}
			if (type.indexOf('q') != -1) { // предупреждение о превышении числа ошибок и очистка буфера
				if (CtrlDebug) {
					funcs.WriteDebugFile("\r\n\t%s Ok %s (q)", this.nodeNameFull, getTime());
					funcs.WriteDebugFile(" %s ->", this.strbuff);
				}
				if (funcs.getErrorCount() > this.maxLenErr) {
					funcs.addErrors("ВНИМАНИЕ! Слишком много ошибок! В протоколе приведён не полный список!\n\n");
				}
				this.strbuff.clear();
			}
			// Undoes this element's stepIt and its mapEl values; both calls happen only under a
			// non-empty type, keeping start and end balanced.
			this.map.freeStep();
			this.mapEl.remove(this.nodeNameFull);
		}
		// The root name has no delimiter, so after the root closes the path keeps that name.
		int pos = this.nodeNameFull.lastIndexOf(NODENAME_DELIMER);
		if (pos != -1) {
			this.nodeNameFull = this.nodeNameFull.substring(0, pos);
		}
		this.nodeValue = null;
	}
	
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// SAX may split text into several calls, which are joined here; a child's start and end
		// reset nodeValue to null, so a parent collects only text before its first child.
		if (this.nodeValue != null) {
			this.nodeValue = this.nodeValue
					+ new String(ch, start, length);
		}
	}
	
	@Override
	public void startDocument() throws SAXException {
		// Closed again in close_stat_thread.
		highPriorityThread = new HighPriorityThread();
		ot.start();
		dataModel = this.funcs.getDataModel();
		kds = dataModel.getKds();
		dt = dataModel.getDt();
		// Rules come from the base kds/dt, while results are written with the current kds and dt.
		parseList = dataModel.getCodeMap(dataModel.getKdsBase(), dataModel.getDtBase(), "$ParseList$");
		if (log.isDebugEnabled()) {
			// Debug-only thread logs count and rate every 10 seconds until interrupted.
			threadInfo = new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	try {
			    		while (true) {
							if (MyContentX.this.cnt != 0) {
					    		log.debug("Обработано {} элементов, скорость {} элем/сек"
					    				, MyContentX.this.cnt
					    				, MyContentX.this.cnt * 1000 / ot.get());
							}
							Thread.sleep(10000);
			    		}
			    	} catch (InterruptedException ignore) {
			    		// close thread
			    		Thread.currentThread().interrupt();
			    	}
			    }
			});
			threadInfo.start();
		}
		if (asyncProcessReport != null) {
			// Counts file lines, waits for the locator, then each second reports the current line
			// as a percentage, only when it changes; it ends on line -1, interrupt or an I/O
			// error.
			threadReport = new Thread(new Runnable() {
			    @Override
			    public void run() {
			    	try {
			    		int lines = getLinesCount(fileName);
						if (lines != 0) {
							int last_percent = -1;
							while (MyContentX.this.locator.get() == null) Thread.sleep(1000);
							while (true) {
							    int lineNumber = MyContentX.this.locator.get().getLineNumber();
							    if (lineNumber == -1) break;
								int percent = (int)(lineNumber * 100L / lines);
								if (last_percent != percent) {
									last_percent = percent;
									MyContentX.this.asyncProcessReport.setPercent(last_percent);
								}
								Thread.sleep(1000);
							}
						}
			    	} catch (InterruptedException ignore) {
			    		// close thread
			    		Thread.currentThread().interrupt();
			    	} catch (IOException e) {
			    		log.error(StackTrace.getPrintStackTrace(e));
					}
			    }
			});
			threadReport.start();
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Stops helper threads before timing ends, so they do not outlive parsing.
		close_stat_thread();
		ot.finish();
		if (CtrlDebug) {
			funcs.WriteDebugFile("\r\n\t%s\\ИТОГО %s\r\n", formName, ot);
		}
		log.debug("Время обработки='{}'; элементов={}", ot, this.cnt);
	}
	
	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator.set(locator);
	}
	
	/**
	 * Also callable from outside; dataModel becoming null makes repeated calls do nothing, and a
	 * null parseList makes getKeyr return null, so no further rules apply.
	 */
	public void close_stat_thread() {
		if (dataModel != null) {
			if (highPriorityThread != null) {
				highPriorityThread.close(); // обычный приоритет
			}
			if(threadInfo != null) {
				threadInfo.interrupt();
			}
			if(threadReport != null) {
				threadReport.interrupt();
			}
			parseList = null;
			dataModel = null;
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, String> getKeyr(String strcode, String keyr) {
		if(parseList != null) {
			Map<String, Map<String, String>> strMap = (Map) parseList.get(keyr);
			if (strMap != null) {
				return strMap.get(strcode);
			}
		}
	    return null;
	}
	
	/**
	 * Returns "" when the row or the column is missing.
	 */
	private String getColumnValue(String strcode, String keyr, String colcode) {
		Map<String, String> colMap = getKeyr(strcode, keyr);
		if (colMap != null) {
			String value = colMap.get(colcode);
			if (value != null) {
	    		return value;
			}
		}
	    return "";
	}
	
	private static String getTime() {
		return LocalTime.now().format(SysUtils.dtfTIME_FORMATTER);
	}
	
	/**
	 * Evaluates an expression against the current attribute map and the current dt/kds, then
	 * passes the result through zRemS.
	 */
	private String CalculateMNoWriteJDebug(String elements) {
		return funcs.zRemS(funcs.CalculateMNoWriteJDebug(elements, this.attribute, this.dt, this.kds));
	}
	
	/**
	 * Counts newline bytes plus one: an empty file gives 0, "a\nb" gives 2 and a trailing newline
	 * adds a line.
	 */
	private int getLinesCount(String fileName) throws IOException {
	    try (
	    	InputStream inputStream = new FileInputStream(fileName);
	        InputStream is = new BufferedInputStream(inputStream);
	    ) {
	        byte[] buffer = new byte[100 * 1024];
	        int bytes = 0;
	        int lines = 1;
	        boolean existBytes = false;
	        while ((bytes = is.read(buffer)) != -1) {
	            for (int index = 0; index < bytes; index++) {
	                if (buffer[index] == 0x0A) lines++;
	            }
	            existBytes = true;
	        }
	        return lines == 1 && !existBytes ? 0 : lines;
	    }
	}
	
	public boolean isOnlyTest() {
		return onlyTest;
	}
	
	public void setOnlyTest(final boolean onlyTest) {
		this.onlyTest = onlyTest;
	}
	
	/**
	 * Presets the counter used by the cancel check and the element limit.
	 */
	public void setCnt(final long cnt) {
		this.cnt = cnt;
	}
	
	public void setMaxCnt(final long maxCnt) {
		this.maxCnt = maxCnt;
	}

	public void setMaxLenErr(final int maxLenErr) {
		this.maxLenErr = maxLenErr;
	}
}
