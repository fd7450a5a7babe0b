package ru.ixravik.delta.core;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.poi.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.CoreOperator;
import ru.ixravik.delta.core.services.ReportFileService;
import ru.ixravik.delta.core.utils.StringUtils;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public final class MainLogic extends MainLogicFunc {


	private static final Logger log = LoggerFactory.getLogger(MainLogic.class);
	// SimpleDateFormat is not thread-safe, so this per-instance formatter must not be shared
	// across threads. The pattern gives zero-padded day and month and a four-digit year, with no
	// separators.
	private final DateFormat DATEFORMAT_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");

	private String bik;
	private String date;
	private String code;

	private PsdXmlFuncsX exPsdXmlFuncs;
	private PsdXlsFuncs exPsdXlsFuncs;
	private PsdTxtFuncs exPsdTxtFuncs;
	private PsdZipFuncs exPsdZipFuncs;
	private DynamicNSI dynamicNSI;

	// Вызов функции по её коду
	@SuppressWarnings("IfCanBeSwitch")
	private String c_func(CoreFunc funcName, List<String> p) {
		// The counter is bumped before dispatch, so unknown codes and calls that fail on a missing
		// argument are counted too. Handlers read arguments by position, and too few arguments
		// raise IndexOutOfBoundsException rather than return an error string.
		statCountFunction.incrementAndGet();
		switch (funcName) { // Выбор варианта реализации
			case GETVAR:
				return zGetVar(p.get(0));
			case UNIS:
				return zUnisK(p.get(0), p.get(1), p.get(2), "$empty$");
			case LEN:
				return String.valueOf(p.get(0).length());
			case CONCAT:
				return zConCat(p);
			case SUBSTR:
			case MID:
				return z_substr(p);
			case SETVAR:
				return zSetVar(p);
			case IIF:
			case IF:
				return zIIF(p);
			case INSTR:
				// The list in the first argument must carry tildes at both ends. "~A~B~" with "B"
				// gives "1", while "~A~B" with "B" gives "0".
				return p.get(0).contains("~" + p.get(1) + "~") ? "1" : "0";
			case D2N:
				return zD2N(p.get(0));
			case STRING:
				return z_string(p);
			case POS:
				return zPos(p, to_int(p.get(2)));
			case OINSTR:
				return zPos(p, 1);
			case A$C:
				return zAC(p);
			case ADDCOUNTER:
				return zAddCounter(p);
			case UNIV:
				return zUniv(p);
			case SETCELL:
				return zSetCell(p);
			case REPLACE:
				return zReplace(p);
			case GETCHAR:
				return zGetChar(p.get(0));
			case LDVMAKELM:
				return zldvMakeLM(p);
			case LDVMAKELMC:
				return zldvMakeLMC(p.get(0));
			case LDVMAKELE:
				return zldvMakeLE(p);
			case EXMAKEROW:
			case EXSETCELLS:
			case EXDELROW:
			case EXGETROW:
			case EXSETSHEET:
			case EXMAKERANGE:
			case EXMAKEARRAY:
			case EXMAKEROWS:
			case EXSETROWSAX:
			case EXSETNAMEROW:
			case EXMAKECOLUMN:
			case EXGETCOLUMN:
			case EXSETTITLE:
			case EXSETROW:
			case EXOPENTMP:
			case EXSETDIRECT:
			case EXSETROWSAX2:
			case EXCELLSMERGE:
			case EXCOPYREGIONSAX:
			case EXSETSHAPES:
			case EXCREATESHEETSAX:
			case EXSETRANGE:
			case EXSETPAGEHEADER:
			case EXSETCELLSCOLOR:
			case EXSETCELLSCOM:
			case EXDELSHEET:
			case EXSETCOLSIZE:
			case EXCLOSE:
			case EXOPEN:
			case EXCOPYREGION:
			case EXSETSHEETNAME:
			case EXCOPYSHEET:
			case EXDELCELLSNAME:
			case LOADEXCEL:
				return doXlsFunc(funcName, p);
			case ROUND:
				return zBigDig(p.get(0), "1", "1", p.get(1), false);
			case DECODE:
				return zDecode(p);
			case LEFT:
				return z_left(p);
			case RIGHT:
				return z_right(p);
			case GETEL:
				return dataModel.getColumnValueBase(p.get(0), p.get(1), "$empty$", p.get(2));
			case SETEL:
				dataModel.setColMapValueBase(p.get(0), p.get(1), "$empty$", p.get(2), p.get(3));
				return "";
			case BIGDIG:
				return zBigDig(p.get(0), p.get(1), p.get(2), p.get(3), false);
			case GETDATE:
				return DATEFORMAT_ddMMyyyy.format(dataModel.getDtBaseAsDate());
			case GETSTRPARM:
				return zGetStrParm(p);
			case ISNUMBER:
				return StringUtils.isDecimal(p.get(0)) ? "1" : "0";
			case GETBNKINFO:
				return zGetBnkInfo(p.get(0));
			case GETFILLCHAR:
				return zGetFillChar(p);
			case NS:
				return zUniv("BAL", p.get(0), "SUMM");
			case COMMENT:
				return "";
			case UNIVK:
				return zUnivK(p);
			case NSR:
				return c_expr(zUniv("RASH", p.get(0), "sum_r"), zUniv("RASH", p.get(0), "sum_v"), CoreOperator.PLUS);
			case TO_NUMBER:
			case NUMBER:
				return p.get(0);
			case GETCTRLGROUP:
				return zGetCtrlGr(p.get(0), p.get(1), true);
			case MAKEUPPER:
				return p.get(0).toUpperCase();
			case CTRLADDPARSEEL:
				return zCtrlAddParseEl(p);
			case CTRLADDPARSEELEX:
				return zCtrlAddParseElEx(p);
			case CTRLCLEARPARSELIST:
				return zCtrlClearParseList();
			case ABS:
				return zAbs(p.get(0));
			case SETVARLOCAL:
				return zSetVarLocal(p);
			case GETVARLOCAL:
				return zGetVarLocal(p.get(0));
			case NCOUNT:
				return zNCount(p.get(0), p.get(1));
			case PRINTAPP:
				return zPrintApp(p.get(0));
			case TRANSDATE:
				return TransDate.execute(p);
			case ISEMPTY:
				return zIsEmpty(p);
			case VALID:
				return zValid(p);
			case NSUM:
				return zNSum(p);
			case STRNORM:
				return ALPHA_NUMBER_PATTERN.matcher(p.get(0)).replaceAll("").toLowerCase();
			case ARRAYCOMPARE:
				return zArrayCompare(p);
			case CLEARBUF:
				return zClearBuf(p.get(0));
			case CLEARROWAPPL:
				return zClearRowAppl(p);
			case LOADBUF:
				return zLoadBuf(p.get(0));
			case RETBUF:
				return zRetBuf(p);
			case AMASK:
				return zAMask(p);
			case XMLADDKA:
			case XMLOPEN:
			case XMLCLOSE:
			case XMLFILEOPEN:
			case XMLFILECLOSE:
			case XMLLOADGROUP:
			case XMLOPENSAX:
			case XMLCHLOAD:
			case XMLCHCLOSE:
			case XMLCLOSESAX:
			case XMLMAKEELSAX:
			case XMLSTARTWRITEELSAX:
			case XMLENDWRITEELSAX:
			case XMLWRITEDOM2SAX:
			case XMLCHTEST:
			case XMLMAKEEL:
			case XMLCHTESTFW:
			case XMLGETNODEADDR:
			case XMLADDPARSEEL:
			case XMLCLEARPARSELIST:
			case XMLLOADNODE:
			case XMLFILEOPENSAX:
			case XMLXSLT:
			case XMLLOADGROUPSAX:
			case XMLPROTOCOLCONTROL:
			case XMLMAKECANON:
			case XMLDOPATTRSAX:
				return doXmlFunc(funcName, p);
			case EQUALS:
				// This is an exact, case-sensitive comparison with no trimming or numeric
				// equality, so "1.0" and "1" differ.
				return p.get(0).equals(p.get(1)) ? "1" : "0";
			case CTRLRUNGROUP:
				return zCtrlRunGroup(p);
			case GETCOLMAP:
				return zGetColMap(p);
			case D2ODBC:
				return zD2ODBC(p.get(0));
			case MAKECBCLIST:
				return zMakeCbcList(p);
			case LOADBUFFIC:
				return zLoadBufFic(p.get(0));
			case EVALUATE:
				return zEvaluate(p);
			case NS_V:
				return zNS_V(p);
			case GETUID:
				return UUID.randomUUID().toString().toUpperCase();
			case GETUSERINFO:
				return zGetUserInfo(p.get(0));
			case GETSYSDATETIME:
				return zGetSysDateTime();
			case MAKELOWER:
				return p.get(0).toLowerCase();
			case ISNULL:
				// True only for the empty string; whitespace counts as content.
				return p.get(0).isEmpty() ? "1" : "0";
			case GETVERSION:
				return zGetVersion(p.get(0));
			case NOEQUALS:
				return p.get(0).equals(p.get(1)) ? "0" : "1";
			case MINUS:
				return zMinus(p.get(0));
			case GETRATE:
				return zGetRate(p);
			case GETINIINFO:
				return zGetIniInfo(p);
			case SETBIGPREC:
				return zSetBigPrec(p.get(0));
			case DIVS:
				return zDivs(p);
			case ADDDAY: {
				return zAddDay(p);
			}
			case PROF:
				return zUniv("F102", p.get(0), "SUMM");
			case LTRIM: {
				return z_ltrim(p.get(0));
			}
			case CHECKVALUEFORMAT:
				return zCheckValueFormat(p);
			case LOADBUFS:
				return zLoadBufS(p);
			case GETFILEINFO:
				return zGetFileInfo(p);
			case STR2APPL:
				return zStr2appl(p);
			case MINUSD:
				return zMinusD(p.get(0), p.get(1));
			case NA1:
				return zKwaziN(p.get(0), "1", "SUMM");
			case NP1:
				return zKwaziN(p.get(0), "2", "SUMM");
			case UNIV_P:
				return zUnivP(p);
			case UNIS_P:
				return zUnisP(p);
			case BSTYPE:
				return zGetAP(p, 1);
			case BSAREA:
				return zGetAP(p, 2);
			case LOADSUMM: {
				return zLoadSumm();
			}
			case SYSDATE:
				return zGetSysDate();
			case GETLISTELEMENT:
				return zGetListElement(p);
			case MINUSS:
				return zMinusS(p);
			case GETHASH:
				return Hash.get(p.get(0), p.get(1));
			case DELFILE:
				return zDelFile(p.get(0));
			case RENAMEFILE:
				return zRenameFile(p);
			case TRIM:
				return z_trim(p);
			case GETDAYINFO:
				return zGetDayInfo(p);
			case ZEROM:
				return zZerom(p);
			case GETPATHSTORE:
				// With exactly one argument, that argument is used as the code. With none or
				// several, the code field is used and the arguments are ignored.
				return p.size() == 1 ? ReportFileService.getPath(bik, date, p.get(0)) : ReportFileService.getPath(bik, date, code);
			case OPF:
				return zOpf(p);
			case EXP:
				return zExp(p.get(0));
			case POW:
				return zPow(p.get(0), p.get(1));
			case STOPPROCESS:
				return zStopProcess(p.get(0));
			case CTRLADDPARSECOL:
				return zCtrlAddParseCol(p);
			case RTRIM:
				return z_rtrim(p.get(0));
			case STRNORMOKTMO:
				return zStrNormOKTMO(p);
			case DELTADATE:
				return zDeltaDate(p);
			case GETPREVDATE:
				return zGetPrevDate(p.get(0), true);
			case LOADRATE:
				return zLoadRate(p.get(0));
			case GETCONTROL:
				return zGetControl(p.get(0));
			case NVL:
				return zNvl(p);
			case WORKDAY:
				return zWorkDay(p);
			case BAL:
				return zBalSum(p.get(0), p.get(1), "SUMM");
			case NSCOUNT:
				return zNSCount(p.get(0));
			case GETCTRLSTATUS:
				return zGetCtrlStatus();
			case CTRLRUNGROUPBREAK:
				return zCtrRunGroupBreak(p.get(0));
			case DO:
				return zDo(p);
			case WHILE:
				return zWhile(p);
			case FOR:
				return zFor(p);
			case PRILCOMPARE:
				return zPrilCompare(p);
			case GETDATESHIFT:
				// Unlike GETDATE, which formats getDtBaseAsDate, this formats getDtAsDate.
				return DATEFORMAT_ddMMyyyy.format(dataModel.getDtAsDate());
			case XSDCHECK:
				return zXSDCheck(p);
			case XSDPARSE:
				return zXSDParse(p);
			case DIV:
				return zDiv(p);
			case BAL_V:
				return zBalSum_V(p);
			case MAKESUMM:
				return zMakeSumm(p);
			case ADDCOUNTERLOCAL:
				return zAddCounterLocal(p);
			case SAVEAPPL:
				return zSaveAppl(p);
			case CLEARGRID:
				return zClearGrid(p.get(0));
			case COPYFILE:
				return zCopyFile(p);
			case ISFIELDTABLE:
				return zIsFieldTable(p);
			case EXISTDATA:
				return zExistData(p);
			case ZIPMAKE:
			case CABMAKE:
			case CABEXTRACT:
			case ZIPEXTRACT:
				return doZipFunc(funcName, p);
			case LOADDIR:
				return zLoadDir(p);
			case BASE64MAKEFILE:
				return PsdBase64Funcs.doBase64MakeFile(p);
			case BASE64MAKE:
				return PsdBase64Funcs.doBase64Make(p);
			case BASE64LOAD:
				return PsdBase64Funcs.doBase64Load(p);
			case BASE64LOADFILE:
				return PsdBase64Funcs.doBase64LoadFile(p);
			case SHOWERROR:
				return zShowError(p);
			case INITPARM:
				return zInitParm(p.get(0));
			case SYSTIME:
				return zGetSysTime();
			case EKN:
				return zUniv("EKN", p.get(0), "summ");
			case ISMATCH:
				// String.matches requires the whole string to match, not just a part of it. An
				// invalid pattern throws PatternSyntaxException.
				return p.get(0).matches(p.get(1)) ? "1" : "0";
			case MESSAGEBOX2:
			case MESSAGEBOX:
				return zMessageBox(p);
			case BETWEEN:
				return zBetween(p);
			case FINDS:
				return zFindS(p);
			case GETADDINFO:
				return zGetAddInfo(p);
			case ADDMESSAGE:
				return zAddMessage(p.get(0));
			case MAX:
				return zMaxMin(p, 2);
			case MIN:
				return zMaxMin(p, 1);
			case GETPOSTFIXSTRCODE:
				return zGetPostfixStrCode(p);
			case NP1_V:
				return zNAP_V(p, "2");
			case NA1_V:
				return zNAP_V(p, "1");
			case DTSPAN:
				return zDTSpan(p);
			case SAVE:
				return zSave(p);
			case TRANSFORMSQL:
				return zTransformSQL(p);
			case RELOADBUF:
				return zReloadBuf(p.get(0));
			case GETELK:
				// GETELK and SETELK put their fourth argument where GETEL and SETEL put "$empty$",
				// and move the third argument after it.
				return dataModel.getColumnValueBase(p.get(0), p.get(1), p.get(3), p.get(2));
			case SETELK:
				dataModel.setColMapValueBase(p.get(0), p.get(1), p.get(3), p.get(2), p.get(4));
				return "";
			case GETCALCGROUP:
				return zGetCalcGr(p.get(0), p.get(1), true);
			case TXTMAKEROW:
			case TXTFILEOPEN:
			case TXTFILECLOSE:
			case TXTFILELOADALL:
			case TXTFILESHOW:
			case TXTFILELOAD:
			case TXTSETTRAFARET:
			case TXTSETCOLUMN:
			case TXTOUTSTRING:
				return doTxtFunc(funcName, p);
			case UNISK:
				return zUnisK(p.get(0), p.get(1), p.get(2), p.get(3));
			case SETVARSPEC:
				return zSetVarSpec(p);
			case GETVARSPEC:
				return zGetVarSpec(p.get(0));
			case LOADNSI:
			case DESCRIBENSI:
			case PRINTNSI:
			case GETSTRNSI:
			case SETSTRNSI:
			case CHECKSTRNSI:
			case NOCHECKSTRNSI:
				return doNSIFunc(funcName, p);
			default:
				// Unknown codes do not throw; the caller receives the literal "$Error$".
				log.error("c_func: неизвестная функция '{}'", funcName);
				return "$Error$";
		}
	}

	String c_func(CoreFunc coreFunc, CoreFunc coreFuncAlien, String... p) {
		String result = "";
		try {
			// When an alien function is given, a second statistic_begin is opened. The finally
			// block mirrors this with statistic_alien for the extra begin, then statistic_end, and
			// it runs even when the called function throws.
			if (stats) {
				statistic_begin();
				if (coreFuncAlien != null)
					statistic_begin();
			}
			// Arrays.asList wraps the varargs array as a fixed-size list, so handlers may read or
			// set elements but cannot add or remove them.
			result = c_func(coreFunc, Arrays.asList(p));
			// Callers never see null; a null from a handler becomes "". If the handler throws, the
			// statistics still record "" as the result.
			if (result == null) result = "";
		} finally {
			if (stats) {
				if (coreFuncAlien != null)
					statistic_alien(coreFuncAlien);
				statistic_end(coreFunc, result);
			}
		}
		return result;
	}

	String c_func(CoreFunc coreFunc, String... p) {
		return c_func(coreFunc, (CoreFunc)null, p);
	}

	private String doXmlFunc(CoreFunc funcName, List<String> p) {
		// Each helper is created on first use and kept, so whatever it holds carries over to later
		// calls on this instance. The Excel file returned by getXlsFilePath is one example.
		if (exPsdXmlFuncs == null) exPsdXmlFuncs = new PsdXmlFuncsX(this);
		return exPsdXmlFuncs.doFunc(funcName, p);
	}

	private String doXlsFunc(CoreFunc funcName, List<String> p) {
		if (exPsdXlsFuncs == null) {
			exPsdXlsFuncs = new PsdXlsFuncs(new PsdFuncHelper(this));
			// This is logged only once, when the Excel helper is first created.
			log.info("Version POI: {}", Version.getVersion());
		}
		return exPsdXlsFuncs.doFunc(funcName, p);
	}

	// Returns null until an Excel function has created the helper and that helper has a file.
	public String getXlsFilePath() {
		return exPsdXlsFuncs != null && exPsdXlsFuncs.getFile() != null
				? exPsdXlsFuncs.getFile().getAbsolutePath()
				: null;
	}

	private String doTxtFunc(CoreFunc funcName, List<String> p) {
		if (exPsdTxtFuncs == null) exPsdTxtFuncs = new PsdTxtFuncs(this);
		return exPsdTxtFuncs.doFunc(funcName, p);
	}

	private String doTxtFunc(CoreFunc funcName, String s) {
		// List.of rejects null, so a null string fails here with NullPointerException.
		return doTxtFunc(funcName, List.of(s));
	}

	private String doZipFunc(CoreFunc funcName, List<String> p) {
		if (exPsdZipFuncs == null)
			exPsdZipFuncs = new PsdZipFuncs(this);
		return exPsdZipFuncs.doFunc(funcName, p);
	}

	private String doNSIFunc(CoreFunc funcName, List<String> p) {
		if (dynamicNSI == null)
			dynamicNSI = new DynamicNSI();
		String result = "0";
		try {
			switch (funcName) {
				case LOADNSI:
					dynamicNSI.load(p.get(0), p.get(1));
					break;
				case NOCHECKSTRNSI:
					// NOCHECKSTRNSI reuses the CHECKSTRNSI branch and flips only a one-character
					// answer: "1" becomes "0" and any other single character becomes "1". A check
					// that failed and was caught below as "0" therefore comes back as "1". Longer
					// results pass through unchanged.
					result = doNSIFunc(CoreFunc.CHECKSTRNSI, p);
					if (result.length() == 1) {
						result = result.charAt(0) == '1' ? "0" : "1";
					}
					break;
				case CHECKSTRNSI:
					// Arguments from the fourth on are passed as a list view. Fewer than three
					// arguments throw, and the result ends up as "0".
					result = dynamicNSI.check(p.get(0), p.get(1), p.get(2), p.subList(3, p.size()));
					break;
				case SETSTRNSI:
					dynamicNSI.set(p.get(0), p.get(1), p.get(2), p.get(3), p.subList(4, p.size()));
					break;
				case GETSTRNSI:
					result = dynamicNSI.get(p.get(0), p.get(1), p.get(2), p.get(3));
					break;
				case PRINTNSI:
					dynamicNSI.print(p.get(0), jdebug);
					break;
				case DESCRIBENSI:
					dynamicNSI.describe(p.get(0), p.subList(1, p.size()).toArray(String[]::new));
					break;
				default:
					PsdBaseFunc.funcNotFound(funcName);
			}
		} catch (Exception e) {
			log.error(StackTrace.getPrintStackTrace(e, this.getClass()));
			result = "0";
		}
		return result;
	}

}
