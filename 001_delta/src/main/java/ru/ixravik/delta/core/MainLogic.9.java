package ru.ixravik.delta.core;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.async.api.AsyncProcessReport;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.core.data.CtrlFlag;
import ru.ixravik.delta.core.data.ProtocolControlStatus;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.engine.ElementFunction;
import ru.ixravik.delta.exception.CancelByUserException;
import ru.ixravik.delta.exception.StopException;

@SuppressWarnings("squid:S106")
public final class MainLogic extends MainLogicFunc {
  private static final Logger log = LoggerFactory.getLogger(MainLogic.class);

  boolean CtrlDebug = false;              // отладка ветки правил
  private List<String> jdebugFilter;
  private CtrlFlag ctrlFlag = CtrlFlag.UNKNOWN;        // универсальный признак обработки в CalcFromCtrl
  private final MainLogicMultiThreads mainLogicMultiThreads = new MainLogicMultiThreads();

  private final ThreadVariable tv = MainLogicMultiThreads.isMultiThreads() ? new ThreadVariable.MultiThread()
      : new ThreadVariable.SingleThread();

  /**
   * Shared by all rules for the object's lifetime. It is synchronized because processing may run
   * in several threads.
   */
  private final Set<String> excludeDcodeSet = Collections.synchronizedSet(new HashSet<>());

  private ThreadList tlErrStrA = new ThreadList(mainLogicMultiThreads, new Supplier<File>() {

    @Override
    public File get() {
      // tempPath is read at each call, so a later change to it is seen.
      return tempPath;
    }
  });

  private int GradusStop = 0;             // счетчик числа уровней, на которые нужно выйти во вложенных вызовах

  private Set<String> eXclude;            // исключаемые строки

  private AsyncProcessReport asyncProcessReport;
  private Progress progress;
  private boolean bCreateProgress;

  private List<Element> elements = null;

  /**
   * Parameters of one calculation. funcName, code, strcode and colcode are set only in calculation
   * mode; ctrlBuf is set only in control mode.
   */
  private class CalculateData {

    final List<Element> elements;
    final Map<String, String> colMap;
    final boolean doControl;

    CoreFunc funcName;
    String code;
    String strcode;
    String colcode;

    StoreDataModel.CtrlBuf ctrlBuf;

    @Override
    public String toString() {
        return String.format(
                "elements=%s; doControl=%b; funcName=%s; code=%s; strcode=%s; colcode=%s; ctrlBuf=%s; hcol=%s",
                elements, doControl, funcName, code, strcode, colcode, ctrlBuf, colMap
        );
    }

    private CalculateData(final List<Element> elements, final Map<String, String> colMap, final boolean doControl) {
        this.elements = elements;
      this.colMap = colMap;
      this.doControl = doControl;
    }
  }

  /**
   * <p>Обработка правил
   * @param lcode код правил
   * @param group группа для выборки
   * @param doControl выполнять контроль, а не расчет
   */
  private void CalcFromCtrl(String lcode, String group, boolean doControl) {

    List<Element> elements;
    String tmp,orgtypelim,recorgtypelim,recdatelim,dcode,kds,date;
    int datelim;

    kds = dataModel.getKds();
    date = dataModel.getDt();

    boolean comma;
    StringBuilder sb;
    try {
      // An empty rule code resets the flag and does nothing.
      if (lcode.isEmpty()) {
        ctrlFlag = CtrlFlag.UNKNOWN;
        return;
      }

      // A flag already set by an outer call is kept.
      if (ctrlFlag==CtrlFlag.UNKNOWN) {
        ctrlFlag = CtrlFlag.CALCULATE;
      }

      if (progress !=null)
        progress.setInfo(lcode + ";" + group);

      // The org type is computed once per kds and then cached in the data model.
      tmp = dataModel.getColumnValueBase("$CtrlAttr$", "OrgTypeLim", "$empty$", kds);
      if (tmp.isEmpty()) {
        dataModel.setColMapValueBase("$CtrlAttr$", "OrgTypeLim", "$empty$", kds, (orgtypelim = getOrgType(kds)));
      } else
        orgtypelim = tmp;

      datelim = getDateType(date);

      List<StoreDataModel.CtrlBuf> ctrlList;
      // Rule lists are cached per date, rule code and group, so loading happens once per key.
      if ((ctrlList = dataModel.getCtrlList(dataModel.getDt(), lcode, group)) == null) {
        try {
          if (stats) statistic_begin();
          ctrlList = LoadCtrlBuf(lcode, group, date);         // загружаем правила
        } finally {
          if (stats) statistic_end(CoreFunc.__LOADCTRLBUF);
        }

        dataModel.putCtrlList(dataModel.getDt(), lcode, group, ctrlList);
      }

      // The progress indicator is created once, and not for a single rule.
      if (bCreateProgress && asyncProcessReport !=null && progress ==null && ctrlList.size() != 1) {
        progress = new Progress(asyncProcessReport, lcode, group, ctrlList.size());
        bCreateProgress = false;
      }

    l1:
      for (StoreDataModel.CtrlBuf ctrlBuf : ctrlList) {
        if (progress !=null) {
          progress.stepIt(lcode, group);                      // индикатор исполнения
          progress.setInfo(ctrlBuf.scode);
        }

        // Multi-level exit: each nested CalcFromCtrl call uses up one level of GradusStop, resets
        // ctrlFlag and returns, so a value of N unwinds N nesting levels.
        if (GradusStop > 0) {                     // многоуровневый выход для формул контроля
          GradusStop--;
          ctrlFlag = CtrlFlag.UNKNOWN;
          return;
        }

        tv.tmpCode(ctrlBuf.scode);

        if (jdebugFilter !=null)
          CtrlDebug = jdebugFilter.contains(ctrlBuf.scode);

        try {
          if (CtrlDebug) {
            WriteDebugFile("\r\nПравило - %s %s", ctrlBuf.scode, ctrlBuf.sdesc);
            WriteDebugFile("\r\nФормула - %s\r\n", CoreFactory.toLine(ctrlBuf.elements));
          }

          // Each rule starts from the kds and date read on entry.
          dataModel.setKds(kds);
          dataModel.setDt(date);

          // A null list means the part is absent; only an empty list counts as a syntax error, and
          // the rule is then skipped with a message.
          boolean empty = (ctrlBuf.elements != null && ctrlBuf.elements.isEmpty());
          boolean emptyPredicat = (ctrlBuf.predicat != null && ctrlBuf.predicat.isEmpty());
          boolean emptyRowPredicat = (ctrlBuf.rowpredicat != null && ctrlBuf.rowpredicat.isEmpty());

          if (empty || emptyPredicat || emptyRowPredicat) {
            comma = false;
            sb = new StringBuilder(64).append("синтаксическая ошибка в ");
            if (empty) {sb.append("правиле"); comma = true;}
            if (emptyPredicat) {if (comma) sb.append(", "); sb.append("predicat"); comma = true;}
            if (emptyRowPredicat) {if (comma) sb.append(", "); sb.append("rowpredicat");}

            final String message = sb.toString();
            if (CoreFactory.isPARSE_EXCEPTION()) zAddMessage(String.format("%s%s - !%s", ProtocolControlStatus.ERROR.toString(), ctrlBuf.scode, message));
            log.error("CalcFromCtrl.skipped({}): {}",ctrlBuf.scode, message);
            if (CtrlDebug) {
              jdebug.writeLocalTime();
              WriteDebugFile("\tВНИМАНИЕ! Ошибка исполнения формулы. См. delta-ko.log\tНЕ ВЫПОЛНЕНО\r\n");
            }
            continue;
          }

          try {
            if (stats) statistic_begin();

            tv.beforeRule();

            // The rule runs only if its OrgType string contains the org type of kds. A missing
            // attribute falls back to the default list.
            recorgtypelim = ctrlBuf.add_info.getOrDefault("OrgType","NBFGSTRPD");

            if (!recorgtypelim.contains(orgtypelim)) continue;

            recdatelim = ctrlBuf.add_info.getOrDefault("DateType","M");           // M,K,H,Y (по умолчанию M)
            int cc;
            // Unknown DateType values give 0 and are never skipped by date. Example: a "K" rule
            // (4) is skipped when datelim is 3.
            if (recdatelim.equals("M")) cc = 3;
            else if (recdatelim.equals("K")) cc = 4;
            else if (recdatelim.equals("H")) cc = 5;
            else if (recdatelim.equals("Y")) cc = 6;
            else cc = 0;
            if (datelim < cc) continue;   // период даты меньше требуемого правилом

            if (ctrlBuf.predicat != null) {
              if (CtrlDebug) {
                WriteDebugFile("\tPredicat\r\n");
              }
              tmp = CalculateM(ctrlBuf.predicat);
              // Only the exact result "0" rejects the rule. Any other string, including an empty
              // one, lets it run.
              if ("0".equals(tmp)) {
                if (CtrlDebug) {
                  WriteDebugFile("\r\n\tStopPredicat\t0\r\n");
                }
                continue;
              }
              if (CtrlDebug) {
                WriteDebugFile("\r\n\tStopPredicat\t1\r\n");
              }
            }

            dcode = ctrlBuf.add_info.get("code");
            boolean code = dcode != null && dcode.length() > 0;       // наличие "Код"

            if (code) {
              if (!excludeDcodeSet.contains(dcode)) {            // код еще не признан нерасчетным
                elements = parse(dcode, ctrlBuf.scode + "#code");

                // If parsing yields nothing, or just the code's own name, the code is a literal.
                // It is remembered so later rules do not parse it again.
                if ( elements.isEmpty() || elements.get(0).getName().equals(dcode) ) {
                  excludeDcodeSet.add(dcode);
                } else {
                  tmp = zRemS(CalculateM(elements));
                  if (CtrlDebug) WriteDebugFile("\r\n");
                  // A result of "0" keeps the code text as written.
                  if (!tmp.equals("0")) dcode = tmp;
                }
              }
            } else {
              // Without a "code" attribute, the rule code itself selects the rows.
              dcode = lcode;
            }

            boolean pCalc = ctrlBuf.add_info.getOrDefault("pCalc","").equals("1");

            // === правило с макросами: расчет по каждой строке ===
            if ((code || ctrlBuf.add_info.containsKey("strbik")) && ctrlBuf.bMacro) {
              Map<String,Map<String,String>> keyrMap;

              eXclude = var2Set(ctrlBuf.add_info.get("exclude"));
              boolean oldCtrlDebug = CtrlDebug;
              try {
                // The old debug flag is restored in finally, even if row selection throws.
                CtrlDebug = false;              // на время выборки строк отладка отключена
                if (stats) statistic_begin();
                keyrMap = getSkbArray(lcode, dcode, ctrlBuf);
              } finally {
                if (stats) statistic_end(CoreFunc.__GETSKBARRAY);
                CtrlDebug = oldCtrlDebug;
              }

              for (Map.Entry<String,Map<String,String>> keyrMapEntry: keyrMap.entrySet()) {

                if (GradusStop > 0) {                     // многоуровневый выход для формул контроля
                  GradusStop--;
                  ctrlFlag = CtrlFlag.UNKNOWN;
                  return;
                }
                if (CtrlDebug) {
                  WriteDebugFile("\r\nКод строки:%s\r\n", keyrMapEntry.getKey());
                }

                Map<String,String> colMap = keyrMapEntry.getValue();

                // A row without strcode is compared as an empty string.
                if (eXclude != null && eXclude.contains(colMap.getOrDefault("strcode",""))) {
                  continue;
                }

                if (ctrlBuf.rowpredicat != null) {
                  if (CtrlDebug) {
                    WriteDebugFile("\tRowPredicat\r\n");
                  }
                  // Row values are substituted into the shared element list before each
                  // evaluation, so every row overwrites the previous row's values.
                  CoreFactory.setMacro(ctrlBuf.rowpredicat, colMap);
                  tmp = CalculateM(ctrlBuf.rowpredicat, colMap);
                  if ("0".equals(tmp)) {
                    if (CtrlDebug) {
                      WriteDebugFile("\r\n\tStopRowPredicat\t0\r\n");
                    }
                    continue;
                  }
                  if (CtrlDebug) {
                    WriteDebugFile("\r\n\tStopRowPredicat\t1\r\n");
                  }
                }

                CoreFactory.setMacro(ctrlBuf.elements, colMap);

                // False aborts the whole call, and the remaining rules are not processed.
                if (!CalcFromCtrlNext(pCalc, true, ctrlBuf.elements, doControl, ctrlBuf.scode, doControl ? ctrlBuf : null, colMap)) {
                  return;
                }
              }

              // A macro rule is done once its rows are processed. It must not also be calculated
              // once without a row.
              continue l1;
            }

            if (!CalcFromCtrlNext(pCalc, false, ctrlBuf.elements, doControl, ctrlBuf.scode, doControl ? ctrlBuf : null, null)) {
              return;
            }

          } finally {
            // Runs on every continue as well, so each beforeRule call is always paired with
            // afterRule.
            tv.afterRule();
            if (stats) statistic_end(ctrlBuf.scode);
          }
        } finally {
          // With a filter set, debug mode covers only the matching rule and never carries over to
          // the next one.
          if (jdebugFilter !=null)
            CtrlDebug = false;
        }
      }
    } catch (StopException | CancelByUserException breakException) {
      throw breakException;
    } catch (RuntimeException e) {
      log.error("Правило: {}; группа: {}", lcode, group);
      throw e;
    } finally {
      // Only thread id 0 waits for parallel work to finish, even when an exception is leaving the
      // method.
      if (MainLogicMultiThreads.isMultiThreads() && mainLogicMultiThreads.getId() == 0) {
        try {
          mainLogicMultiThreads.waitingCompleteParallelExecuting("CalcFromCtrl", "");
        } catch (InterruptedException e) {
          log.error(StackTrace.getPrintStackTrace(e, getClass()));
        }
      }
    }
  }

  /**
   * In calculation mode the list must hold code, strcode and colcode at 0..2, a UNI function at 3,
   * and more than 5 elements. Otherwise it returns false and resets ctrlFlag. The multiThread
   * argument receives the rule's pCalc flag.
   */
  private boolean CalcFromCtrlNext(boolean multiThread, boolean executeInLoop, List<Element> elements, boolean doControl, String strcode, StoreDataModel.CtrlBuf ctrlBuf, Map<String,String> colMap) {
    CalculateData data;
    if (doControl) {
      data = new CalculateData(elements, colMap, doControl);
      data.ctrlBuf = ctrlBuf;
    } else {
      Element elemFunc = null;
      if (elements.size() > 5 && CalcFromCtrlNext_ElementStartWithUNI(elemFunc = elements.get(3))) {
        // позиция удаляемого элемента зависит от наличия RETBUF
        Element elem = elements.get(5);
        // RETBUF at index 5 moves the element to drop from 4 to 6.
        int pos = (elem instanceof ElementFunction && ((ElementFunction)elem).getCoreFunc().equals(CoreFunc.RETBUF) ?  6 : 4);

        data = new CalculateData(CoreFactory.subListWithoutPenultimateElement(elements, pos), colMap, doControl);
        data.funcName = ((ElementFunction) elemFunc).getCoreFunc();
        data.code = zRemS(elements.get(0).getName());
        data.strcode = zRemS(elements.get(1).getName());
        data.colcode = zRemS(elements.get(2).getName());
      } else {
        log.error("CalcFromCtrlNext: Невозможно рассчитать строку {} невозможно определить ячейку - приемник", (executeInLoop ? colMap.get("strcode") : strcode));
        ctrlFlag = CtrlFlag.UNKNOWN;
        return false;
      }
    }
    Calculate(multiThread, executeInLoop, data);

    return true;
  }

  /*
  * Является ли элемент функцией, имя которой начинается с UNI
  */
  private boolean CalcFromCtrlNext_ElementStartWithUNI(Element element) {
    if (element instanceof ElementFunction) {
      return element.getName().startsWith("UNI");
    }
    return false;
  }

  /**
   * Builds "status + scode[/strcode] - description + ErrMessProc" and adds it to the error list.
   */
  private void zMakeErrMess(String scode, String strcode, String sdesc, boolean retBufExist) {
    final String dopErrStr = tv.dopErrStr();

    String sdesc_ex = dopErrStr.isEmpty() ? sdesc : (sdesc + " "+dopErrStr);

    if (retBufExist) {
      // подстановка значений RETBUF в описание
      final Map<String,String> retValueMap = tv.BufVarForRetBuf();
      if (retValueMap.size() > 0) {
        for (Map.Entry<String,String> entry : retValueMap.entrySet()) {
          // Each RETBUF key is replaced as literal text wherever it occurs in the description.
          sdesc_ex = sdesc_ex.replace(entry.getKey(), entry.getValue());
        }
      } else {
        log.warn("zMakeErrMess: Отсутствуют подстановки для R%; scode={}; strcode={}; sdesc={}", scode, strcode, sdesc);
      }
    }

    final String ErrMessProc = tv.ErrMessProc();
    final StringBuilder sb = new StringBuilder();
    sb.append(ProtocolControlStatus.GetErrStat(sdesc_ex, ErrMessProc)).append(scode);
    if (strcode != null) {
      sb.append('/').append(strcode);
    }
    sb.append(" - ").append(sdesc_ex);

    tlErrStrA.add(sb.append(ErrMessProc).toString());
  }

}
