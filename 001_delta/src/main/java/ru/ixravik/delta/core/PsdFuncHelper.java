/*
 * Public facade over one MainLogic instance. Most methods call MainLogic.c_func with a CoreFunc
 * code and string arguments and return its string result. Others read or write MainLogic state
 * directly, such as TxtFileFlag, CtrlDebug, the error list and the data model. The
 * CalculateMNoWriteJDebug overloads evaluate a formula with debug output switched off. The String
 * overloads turn the formula into elements through parseOrGet, and the overloads without date and
 * kds take them from the current data model; each path ends in the element-list version with four
 * arguments.
 */
package ru.ixravik.delta.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;

/**
 * Предоставляет интерфейс для доступа к методам MainLogic.
 */
public class PsdFuncHelper {

  /**
   * Set once by the constructor; every method delegates to this instance.
   */
  private final MainLogic mainLogic;
  
  public File getTempPath() {
    return mainLogic.getTempPath();
  }

  public void SetTxtFileFlag(String vol) {
    mainLogic.TxtFileFlag = vol;
  }

  public String zSetVar(String name, String value) {
    return mainLogic.c_func(CoreFunc.SETVAR, name, value);
  }
  
  public String zGetVar(String name) {
    // Unlike PsdBaseFunc.zGetVar, the GETVAR result is returned without zRemS.
    return mainLogic.c_func(CoreFunc.GETVAR, name);
  }

  public String zGetVar(String varName, String defaultValue) {
      String result = zGetVar(varName);
      // Both null and empty results fall back: an unset variable returning "" yields defaultValue.
      return (result!=null && !result.isEmpty())?result:defaultValue;
  }

  public String zSetEl(String code, String strcode, String colcode, String value) {
    return mainLogic.c_func(CoreFunc.SETEL, code, strcode, colcode, value);
  }

  public String zGetEl(String code, String strcode, String colcode) {
    return mainLogic.c_func(CoreFunc.GETEL, code, strcode, colcode);
  }

  public void zSetVarLocal(String name, String value) {
    mainLogic.c_func(CoreFunc.SETVARLOCAL, name, value);
  }

  public String zGetVarLocal(String name) {
    return mainLogic.c_func(CoreFunc.GETVARLOCAL, name);
  }
  
  public StoreDataModel getDataModel() {
    return mainLogic.getDataModel();
  }
  
  public void zLoadBuf(String appCode) {
    mainLogic.c_func(CoreFunc.LOADBUF, appCode);
  }

  public void LoadBuf(String appCode, String strCode, String colCode, String keyR, String value) {
    // keyR and colCode are passed swapped to match setColMapValue's parameter order.
    mainLogic.getDataModel().setColMapValue(appCode,strCode,keyR,colCode,value);
  }
  
  public String LoadBuf(String bik, String dt, String code, String strcode, String colcode, String key_r, String sval) {
    return mainLogic.LoadBuf(bik, dt, code, strcode, colcode, key_r, sval);
  }

  public String zUnisk(String appCode, String strCode, String colCode, String keyR) {
    return mainLogic.c_func(CoreFunc.UNISK, appCode,strCode,colCode, keyR);
  }

  public String zGetBnkInfo(String varName) {
    return mainLogic.c_func(CoreFunc.GETBNKINFO, varName);
  }

  public int zNCount(String expr) {
    // Integer.parseInt throws NumberFormatException when the NCOUNT result is not a decimal
    // integer, for example an empty string.
    return Integer.parseInt(mainLogic.c_func(CoreFunc.NCOUNT, expr));
  }

  public void addErrors(String errmess) {
    // Appends to MainLogic's shared error list; getErrorCount counts every entry, including ones
    // added by other code.
    mainLogic.getTlErrStrA().add(errmess);
  }
  
  public int getErrorCount() {
    return mainLogic.getTlErrStrA().size();
  }
  
  public void WriteDebugFile(String format, Object... args) {
    mainLogic.WriteDebugFile(format, args);
  }
  
  public OutputStreamWriter getFileWriter(String fileName, boolean append) throws FileNotFoundException {
    return MainLogicBase.getFileWriter(fileName, append);
  }
  
  public boolean isCtrlDebug() {
    return mainLogic.isCtrlDebug();
  }
  
  public void setCtrlDebug(boolean value) {
    mainLogic.CtrlDebug = value;
  }
  
  public String zUniv(String sarg1, String sarg2, String sarg3) {
    return mainLogic.c_func(CoreFunc.UNIV,sarg1,sarg2,sarg3);
  }
  
  public String zUnis(String sarg1, String sarg2, String sarg3) {
    return mainLogic.c_func(CoreFunc.UNIS,sarg1,sarg2,sarg3);
  }

  public String CalculateMNoWriteJDebug(List<Element> elements, Map<String, String> hMap, String date, String kds) {
    // Saves the current flag, clears it for the evaluation and restores it in finally, so a flag
    // that was true is true again afterwards even if CalculateM throws.
    boolean CtrlDebug = isCtrlDebug();
    try {
      setCtrlDebug(false);
      return mainLogic.CalculateM(elements, hMap, date, kds);
    } finally {
      setCtrlDebug(CtrlDebug);
    }
  }
  
  public String CalculateMNoWriteJDebug(List<Element> elements, Map<String, String> hMap) {
    StoreDataModel dataModel = getDataModel();
    // Date and kds are read from the data model at call time.
    return CalculateMNoWriteJDebug(elements, hMap, dataModel.getDt(), dataModel.getKds());
  }
  
  public String CalculateMNoWriteJDebug(String formula, Map<String, String> hMap, String date, String kds) {
    return CalculateMNoWriteJDebug(parseOrGet(formula), hMap, date, kds);
  }
  
  public String CalculateMNoWriteJDebug(String formula, Map<String, String> hMap) {
    StoreDataModel dataModel = getDataModel();
    return CalculateMNoWriteJDebug(parseOrGet(formula), hMap, dataModel.getDt(), dataModel.getKds());
  }

  public List<Element> parseOrGet(String formula) {
    // A metadata id is looked up among stored elements; any other string is parsed anew on each
    // call.
    return MainLogic.isMetadata(formula)?mainLogic.storageElements.get(formula):mainLogic.parse(formula);
  }
  
  public String zRemS(String sarg1) {
      return MainLogic.zRemS(sarg1);
  }
  
  public boolean isMetadata(String value) {
    return MainLogic.isMetadata(value);
  }
  
  public List<Element> getMetaData(String id) {
    return mainLogic.storageElements.get(id);
  }

  public PsdFuncHelper(final MainLogic mainLogic) {
    this.mainLogic = mainLogic;
  }
  
}
