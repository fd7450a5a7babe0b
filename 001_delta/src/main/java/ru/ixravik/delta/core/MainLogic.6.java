package ru.ixravik.delta.core;
import java.io.File;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.base.HighPriorityThread;
import ru.ixravik.delta.base.ListFC;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.core.data.CtrlFlag;
import ru.ixravik.delta.core.data.KRet;
import ru.ixravik.delta.core.services.EloBnk;
import ru.ixravik.delta.core.services.FileInfoPagePWin;
import ru.ixravik.delta.services.FrmCtrlEngine;

public final class MainLogic extends MainLogicFunc {
	private static final Logger log = LoggerFactory.getLogger(MainLogic.class);
	boolean CtrlDebug = false; // режим отладки
	private List<String> jdebugFilter;
	
    private CtrlFlag ctrlFlag = CtrlFlag.UNKNOWN;
    
	private final MainLogicMultiThreads mainLogicMultiThreads = new MainLogicMultiThreads();

    private final ThreadVariable tv = (MainLogicMultiThreads.isMultiThreads()) ? new ThreadVariable.MultiThread() : new ThreadVariable.SingleThread();
	
    /**
     * Строки ошибок контроля по потокам
     */
    private ThreadList tlErrStrA = new ThreadList(mainLogicMultiThreads, new Supplier<File>() {
                           @Override
                           public File get() {return tempPath;}});
	private Progress progress;
	private boolean bCreateProgress;
	private String bik;
	private String date;
	private String code;
	private Map<String, StoreDataModel.StoreCodeMap> zVarEngine_appMap = null;
	private Map<String, String> zVarEngine_colMap$$ = null;

	
	private String zGetBnkInfo(String sarg1)
	{
		EloBnk eloBnk;

		// Keys are lowercased, so matching ignores case. The keys checked before the profile
		// lookup work even when the bank is missing from the profile.
		sarg1 = sarg1.toLowerCase();
		if(sarg1.equals("$kod$"))
			return "'"+dataModel.getKds()+"'";
		if(sarg1.equals("$repdate$"))
		{
			return "'"+dataModel.getDt()+"'";
		}
		if(sarg1.equals("$userid$"))
		{
			return "TODO";
		}
		if(sarg1.equals("$getdate$"))
		{
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			return "'"+df.format(Calendar.getInstance().getTime())+"'";
		}
		if(sarg1.equals("$gettime$"))
		{
			DateFormat df = new SimpleDateFormat("HH:mm:ss");
			return "'"+df.format(Calendar.getInstance().getTime())+"'";
		}
		eloBnk = profile.getEloBnk(dataModel.getKds());
		// From here on, a bank missing from the profile yields the quoted marker '$Error$' for
		// every key.
		if (eloBnk == null) {
			log.error("zGetBnkInfo: в профиле не определена КО с кодом '{}'", dataModel.getKdsInt());
			return "'$Error$'";
		}
		if(sarg1.equals("$bik$") ||
			sarg1.equals("$biksender$") )
			return "'"+eloBnk.getReal_bik()+"'";
		if(sarg1.equals("$linkbik$"))
			return "'"+eloBnk.getLink_bik().toString()+"'";
		if(sarg1.equals("$regnom$"))
			return "'"+eloBnk.getRegnom()+"'";
		if (sarg1.equals("$firmname$") || sarg1.equals("$fullname$"))
			return "'" + eloBnk.getFname() + "'";
		if(sarg1.equals("$address$"))
			return "'"+eloBnk.getAddr()+"'";
		if(sarg1.equals("$okpo$"))
			return "'"+eloBnk.getOkpo()+"'";
		if(sarg1.equals("$soato$"))
			return "'"+eloBnk.getOkato()+"'";
		if(sarg1.equals("$pzn$"))
			return "'"+eloBnk.getBnk_pzn().toString()+"'";
		if (sarg1.equals("$tu$"))
			return "'" + eloBnk.getTu() + "'";
		if(sarg1.equals("$org_head$"))
		{
			log.error("zGetBnkInfo: {} не определена в профиле", sarg1);
			return "'$Error$'";
		}
		if(sarg1.equals("$ogrn$"))
			return "'"+eloBnk.getOgrn()+"'";
		if(sarg1.equals("$inn$"))
			return "'"+eloBnk.getInn()+"'";
		if(sarg1.equals("accname"))
			return "'"+eloBnk.getAccName()+"'";
		if(sarg1.equals("accpost"))
			return "'"+((eloBnk.getAccPost().isEmpty())?"Главный бухгалтер":
				eloBnk.getAccPost())+"'";
		if(sarg1.equals("chiefcontrolname"))
			return "'"+eloBnk.getChiefControlName()+"'";
		if(sarg1.equals("chiefcontrolpost"))
			return "'"+((eloBnk.getChiefControlPost().isEmpty())?"Руководитель службы вн.контроля":
				eloBnk.getChiefControlPost())+"'";
		if(sarg1.equals("chiefname"))
			return "'"+eloBnk.getChiefName()+"'";
		if(sarg1.equals("chiefpost"))
			return "'"+((eloBnk.getChiefPost().isEmpty())?"Руководитель":
				eloBnk.getChiefPost())+"'";
		if(sarg1.equals("$kodsender$"))
			return "'"+dataModel.getKds().toString()+"'";
		String regnom = eloBnk.getRegnom();
		regnom = regnom.replace(",", ".").replace("-", "").replace("?", "").replace("\u0420", "").replace("\u041a", "").replace("*", "")
							.replace("\u0414", "").replace("\u041c\u0413", "").replace("\u0413", "");

		regnom = MainLogic.zldvMakeLE(regnom, 4, 4).replace(".", "");

		if(sarg1.equals("$regnom$2"))
			return "'"+regnom+"'";
		String pzn = eloBnk.getBnk_pzn().toString();
		// The first matching prefix wins, so the order of these checks decides the result. Unlike
		// the other keys, this result is not quoted. If no check matches, control falls through to
		// the warning and "" is returned.
		if(sarg1.equals("$newkod$"))
		{
			String c1 = "r."+regnom;
			if(strLeft(pzn, 3/*Len("-30")*/).equals("-30"))
				return c1;
			if(strLeft(pzn, 2/*Len("74")*/).equals("74"))
				return c1;
			if(strLeft(pzn, 1/*Len("3")*/).equals("3"))
				return c1;
			if(pzn.equals("10"))
				return eloBnk.getReal_bik();
			if(pzn.equals("-1"))
				return "kp." + eloBnk.getRegnom();
			if(pzn.equals("-13"))
				return "kcoi." + eloBnk.getRegnom();
			if(strLeft(pzn, 1/*Len("7")*/).equals("7"))
				return c1.substring(0, 7);
			if(strLeft(pzn, 1/*Len("2")*/).equals("2"))
				return c1.substring(0, 7);
			if(strLeft(pzn, 2/*Len("22")*/).equals("22"))
				return c1;
			if(strLeft(pzn, 2/*Len("32")*/).equals("32"))
				return c1;
			if(strLeft(pzn, 2/*Len("37")*/).equals("37"))
				return c1;
		}
		else if(sarg1.equals("$cfokod$"))
		{
			String p="1234567890/";
			String outs="";
			// оставляет только цифры и '/'
			outs = pzn.chars()
		        .filter(i -> p.chars()
		                .filter(t -> t == i)
		                .findFirst()
		                .isPresent()
		        )
		        .mapToObj(ic -> (char) ic)
		        .map(String::valueOf)
		        .collect(Collectors.joining());
			// Example: pzn "-30" filters to "30". It has no '/', so the result is "30/0".
			if((strLeft(pzn, 3/*Len("-30")*/).equals("-30")) &&
				(outs.indexOf("/") == -1))
				outs+="/0";
			return outs;
		}
		log.warn("zGetBnkInfo: параметр '{}' не определён", sarg1);
		return "";
	}

	/**
	 * The name is split on commas: four parts are code, row code, column and key; three parts use
	 * the key "$empty$"; any other count makes the whole name a column under code "$" and row "$".
	 */
	private String zVarEngine(final String name, final String value,final boolean bSet) {
	    String varName = zRemS(name);
		String code;
		String strcode;
		String colcode;
		String keyr;
		boolean quickly = false;
		String[] arr = varName.split(",");
		if (arr.length == 4) {
			code = arr[0];
			strcode = arr[1];
			colcode = arr[2];
			keyr = arr[3];
		} else {
			keyr = "$empty$";
			if (arr.length == 3) {
				code = arr[0];
				strcode = arr[1];
				colcode = arr[2];
			} else {
				code = "$";
				strcode = "$";
				colcode = varName;
				quickly = true;
			}
		}
		// If any part is empty, nothing is read or written and "" is returned.
		if (!code.isEmpty() && !strcode.isEmpty() && !keyr.isEmpty() && !colcode.isEmpty()) {
			// The application map is loaded once, from the base code and base date, and then
			// reused for every later call.
			if (zVarEngine_appMap == null)
				zVarEngine_appMap = dataModel.getAppMap(dataModel.getKdsBase(), dataModel.getDtBase(), true);
			StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(zVarEngine_appMap, code, bSet);
			if (codeMap != null) {
				Map<String, String> colMap;
				// For the single-part form the column map is fetched once and cached, so later
				// calls skip the lookup. It stays uncached while the fetch returns null.
				if (quickly) {
					if (zVarEngine_colMap$$ == null)
						zVarEngine_colMap$$ = dataModel.getColMap(codeMap, strcode, keyr, bSet);
					colMap = zVarEngine_colMap$$;
				}
				else
					colMap = dataModel.getColMap(codeMap, strcode, keyr, bSet);
				if (colMap != null) {
					// A read of an absent column gives "". A write always returns "".
					if (!bSet)
						return colMap.getOrDefault(colcode, "");
					colMap.put(colcode, value);
				}
			}
		}
		else
			return "";
		return "";
	}
	
    private String zSetVar(final String name, final String value, final boolean local)
    {
		if(name.isEmpty())
			return "";
		if (local)
		    tv.Var(name, value);
		else
		{
			// Only the special names are matched case-insensitively. All other names go to the
			// variable store unchanged.
			String nameLowerCase = name.toLowerCase();
			if(nameLowerCase.equals("%date"))
			{
				if(value.equals("$base$"))
				    dataModel.setDt(dataModel.getDtBase());
				else
				if(value.length() == 8)
					dataModel.setDt(zD2ODBC(value));
				else
				if(value.length() == 10)
					dataModel.setDt(value);
				else
					tv.dopErrStr("Невозможно преобразовать в дату строку "+value);
			}
			else if(nameLowerCase.equals("%bik"))
			{
				if(value.equals("$base$"))
				    dataModel.setKds(dataModel.getKdsBase());
				else
				    dataModel.setKds(String.valueOf(to_int(value)));
			}
			else if (nameLowerCase.startsWith("$appl"))
			{
				// Each comma-separated row code is registered with the key "$empty$". The code map
				// is created from the base data on first need.
				StoreDataModel.StoreCodeMap codeMap = dataModel.getCodeMap(dataModel.getKdsBase(), dataModel.getDtBase(), name);
				for (String strcode: value.split(","))
				{
					if (codeMap == null)
						codeMap = dataModel.getCodeMapBase(name, true);
					dataModel.getColMap(codeMap, strcode, "$empty$", true);
				}
			}
			else
				zVarEngine(name, value, true);
		}
		return "";
	}
	
    private String zSetVar(final String name,final String value){return zSetVar(name, value, false);}
    private String zSetVarLocal(final String name,final String value){return zSetVar(name, value, true);}
    private String zSetVar(final List<String> params, final boolean local) {
		int size = params.size();
		// Arguments are name/value pairs. With an odd count, the last argument is dropped, so the
		// loop condition i != size is always reached.
		if (size % 2 != 0) {
			log.warn("zSetVar: нечётное количество аргументов: {}", params);
			size--;
		}
		int i = 0;
		while(i != size)
			zSetVar(params.get(i++), params.get(i++), local);
		return "0";
	}
    private String zSetVar(final List<String> params) {return zSetVar(params, false);}
    private String zSetVarLocal(final List<String> params) {return zSetVar(params, true);}
	/**
	 * Выбирает в зависимости от режима
	 */
    private String zSetVarSpec(final List<String> params) {return zSetVar(params, !mainLogicMultiThreads.isMainThread());}
    /**
     * Outside the main thread, writes go only to thread-local variables, so the shared store is
     * not touched concurrently.
     */
    private void zSetVarSpec(final String name,final String value){zSetVar(name, value, !mainLogicMultiThreads.isMainThread());}
    
    private String zGetVar(final String name)
	{
		return name.isEmpty() ? "" : zVarEngine(name, null, false);
	}
	private String zGetVarLocal(final String name) {return tv.Var(name);}
	/**
	 * Выбирает в зависимости от режима
	 */
	private String zGetVarSpec(final String name) {return mainLogicMultiThreads.isMainThread() ? zGetVar(name) : zGetVarLocal(name);}

	private String zGetIniInfo(final List<String> params)
    {
        // At least two parameters are required. Fewer throws.
        final String sarg1 = params.get(0).toLowerCase();
        final String sarg2 = params.get(1).toLowerCase();
        if(sarg1.equals("path"))
		{
			if((sarg2.equals("outpost")) || (sarg2.equals("tmp")))
				return getTempPath().getPath();
			if(sarg2.equals("form"))
				return Config.getFormsListPathPsd();
		}
		if((sarg1.equals("postmodule")) && (sarg2.equals("tps_sod")))
			return "1";
		// These two checks ignore the first parameter.
		if(sarg2.equals("codekey_r"))
			return zGetVar("$current$segment");
		if(sarg2.equals("gu"))
			return "0";
		log.error("zGetIniInfo: неизвестные параметры: {}.{}", params.get(0), params.get(1));
		return "";
	}
	/**
	 * @param isNested вложенный вызов
	 */
	private String zGetCalcGr(final String code, final String group, final boolean isNested)
	{
		if (CtrlDebug && isNested)
			WriteDebugFile("\r\n   ВЛОЖЕННЫЙ ВЫЗОВ - GetCalcGroup(%s,%s)\r\n", new Object[]{code, group});
		// Group "-1" skips the calculation but still resets the debug mode.
		if (!"-1".equals(group))
		{
			CtrlFlag ctrlFlagOld = this.ctrlFlag;
			try {
				this.CalcFromCtrl(code, group, false);
			}
			finally {
				// The flag is restored even if the calculation throws, so a nested call does not
				// leave the caller's flag changed.
				this.ctrlFlag = ctrlFlagOld;
			}
		}
		// Only the outermost call resets debug mode from whether jdebug is present.
		if (!isNested)
			CtrlDebug = (jdebug != null);
		return "1";
	}

	/**
	 * @param isNested вложенный вызов
	 */
	private String zGetCtrlGr(final String code, final String group, final boolean isNested)
	{
		if (CtrlDebug && isNested)
			WriteDebugFile("\r\n   ВЛОЖЕННЫЙ ВЫЗОВ - GetCtrlGroup(%s,%s)\r\n", new Object[]{code, group});
		CtrlFlag ctrlFlagOld = this.ctrlFlag;
		try {
			this.ctrlFlag = CtrlFlag.CONTROL;
			this.CalcFromCtrl(code, group, true);
		}
		finally {
			this.ctrlFlag = ctrlFlagOld;
		}
		if (!isNested)
			CtrlDebug = (jdebug != null);
		return "0";
	}

	/**
	 * запуск контроля и формирования файла
	 */
	public KRet Cpt() {
		final OperationTime ot = OperationTime.now();
		// The resources close in reverse order: the progress log closes first, then thread
		// priority is restored.
		try (final HighPriorityThread highPriorityThread = new HighPriorityThread()) {
			try (ProgressLog progressLog = new ProgressLog(new Supplier<Progress>() {
														@Override
														public Progress get() {return progress;}},
	                                                   tlErrStrA)) {
				ctrlFlag = CtrlFlag.CONTROL;
				bCreateProgress = true;

				final Map<String, Object> resList = MetaDAO.getColumnFromLdvFinApplByCodeAndBdate(code, dataModel.getDt());
				final Map<String, String> add_info = var2Map(getMapValue(resList, "ADD_INFO"), true);

				String ctrl_code = add_info.get("Control");
				if (this.CtrlDebug)
					jdebug.parameter(ctrl_code, jdebugFilter);

				if ((ctrl_code == null) || ctrl_code.isEmpty()) {
					log.warn("Форма не содержит правил контроля!");
					return new KRet("Форма не содержит правил контроля!");
				}
				this.zGetCtrlGr(ctrl_code, "0", false);
				// The time is fixed before saving, so the protocol time covers only the control
				// run.
				ot.finish();
				final Date dateProtocol = new Date();
				final EloBnk eloBnk = profile.getEloBnk(dataModel.getKds());
				// The error lines are taken here, before the finally block clears the per-thread
				// lists.
				final ListFC values = tlErrStrA.detach();

				FrmCtrlEngine.save(code, date, bik, zGetVar("$current$segment"), dateProtocol, values);
				
				log.info("{}: время обработки='{}'", StackTrace.getFuncName(), ot);
				return new KRet(FileInfoPagePWin.create(code, date, bik, ()-> getUserName(), ot.toString(), getMapValue(resList, "NAME"), (eloBnk != null)?eloBnk.getFname():"", getTempPath(), values));
			}
		}
		catch(final SQLException e)
		{
			MainLogic.log.error(StackTrace.getPrintStackTrace(e, getClass()));
			// The SQL failure is rethrown unchecked, carrying its message.
			throw new InvalidParameterException(e.getMessage());
		}
		finally {
			// This runs on every exit, including the early return when the form has no control
			// rules.
			tlErrStrA.clear();
			closeJDebug();
		}
	}
	public KRet Cpt(final String code) {
		// Parameters must be set before the run, since Cpt reads code and the data model.
		init_params(code);
		return Cpt();
	}

	private static String getAddInfo(final String code, final String dt, final String variable) {
		return f_ldv_get_add_info(MetaDAO.getAddInfoFromLdvFinApplByCodeAndBdate(code, dt), variable);
	}
	private static String getAddInfoExcel(final String code, final String dt) {return getAddInfo(code, dt, "Excel");}
	private static String getAddInfoText(final String code, final String dt) {return getAddInfo(code, dt, "Text");}
	private static String getAddInfoControl(final String code, final String dt) {return getAddInfo(code, dt, "Control");}

	/**
	 * Тип даты по месяцу
	 * </br><ul>
	 * <li>0 - нет разделителей</li>
	 * <li>3 - полугодие, квартал, месяц</li>
	 * <li>4 - год</li>
	 * <li>5 - неделя</li>
	 * <li>6 - декада</li>
	 * </ul>
	 */
	private int getDateType(String date) {
		// '.', '/' and '-' are treated alike. The second field is the month. Example: "dd.07.yyyy"
		// gives month 7, which returns 5.
		date = date.replace('.', '-').replace('/', '-');
		int begin = date.indexOf('-');
		if ((begin >= 0)) {
			++begin;
			int end = date.indexOf('-', begin);
			if (end >= 0) {
				int value;
				try {
					value = Integer.valueOf(date.substring(begin, end));
		            switch (value) {
		               case 1:
		            	   return 6;
		               case 2:
		               case 3:
		               case 5:
		               case 6:
		               case 8:
		               case 9:
		               case 11:
		               case 12:
		            	   return 3;
		               case 4:
		               case 10:
		            	   return 4;
		               case 7:
		            	   return 5;
		            }
		            // A month outside 1..12 is returned as the number itself. A non-numeric field,
		            // or fewer than two separators, gives 0.
		            return value;
				}
				catch(NumberFormatException ex) {}
			}
		}
		return 0;
	}

	private String getOrgType(String kds) {
		EloBnk eloBnk = profile.getEloBnk(kds);
		if (eloBnk != null) {
			Integer bnk_pzn;
			bnk_pzn = eloBnk.getBnk_pzn();
			if(bnk_pzn == 10)
				return "R";
			if(bnk_pzn == -1)
				return "T";
			if(bnk_pzn == 139)
				return "P";
			if(bnk_pzn == 140)
				return "D";
			String tmp = bnk_pzn.toString();
			// "74" must be tested before "7", and "22", "32" and "37" before "2" and "3", because
			// the first matching prefix decides the type.
			if(tmp.startsWith("74"))
				return "F";
			if((tmp.startsWith("7")) || ( bnk_pzn == 138))
				return "N";
			if(tmp.startsWith("22"))
				return "S";
			if(tmp.startsWith("32"))
				return "S";
			if(tmp.startsWith("37"))
				return "S";
			if(tmp.startsWith("2"))
				return "B";
			if(tmp.startsWith("3"))
				return "F";
			if(tmp.startsWith("-30"))
				return "G";
		}
		// An unknown bank, or a pzn matching none of the checks, is treated as "B".
		return "B";
	}
}
