package ru.ixravik.delta.core;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.base.ValueByPtr;
import ru.ixravik.delta.core.data.LdvBuffer;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.Element;

/**
 * Ядро вычислительной логики.
 */
public final class MainLogic extends MainLogicFunc {

	private static final Logger log = LoggerFactory.getLogger(MainLogic.class);
	
	private int CalcFlag = 0;
	private ValueIndexCache ValueIndex;
	boolean CtrlDebug = false;
	private final ThreadVariable tv = MainLogicMultiThreads.isMultiThreads() ? new ThreadVariable.MultiThread()
			: new ThreadVariable.SingleThread();
	
	private int cntPrintAppJson = 0;

	private List<Element> elements = null;

	// Holder for values shared between the load callbacks of zLoadBuf
	private class ValueByRefLoadBuf {
		public Map<String, String> colMap;
		public String strcode;
		public String key_r;

		public ValueByRefLoadBuf() {}
	}

	private String zPrintApp(String sarg1) {
		if (!CtrlDebug)
			return "";
		if (sarg1.equals("\u0002")) {
			final String fname = String.format("%06d", cntPrintAppJson++) + ".json";
			try(final OutputStreamWriter outputStreamWriter = getFileWriterUTF8(Paths.get(getTempPath().getPath(),fname).toString(), false); final JsonWriter jsonWriter = new JsonWriter(outputStreamWriter)) {
                final Map<String, Map<String, Map<String, StoreDataModel.StoreCodeMap>>> map = this.dataModel.getAllMap();
                final Gson gson = new Gson();
				gson.toJson(map, map.getClass(), jsonWriter);
			} catch (IOException e) {
				log.error("WriteJsonFile from PrintApp", e);
			}
			WriteDebugFile("\r\n	Старт PrintApp/%s/%s/%s\r\n", dataModel.getKds(), dataModel.getDt(),
								sarg1);
			WriteDebugFile("	%s\r\n", Paths.get(getTempPath().getPath(),fname).toString());
			WriteDebugFile("\r\n	Стоп PrintApp/%s/%s/%s	", dataModel.getKds(), dataModel.getDt(), sarg1);
			return "";
		}
		WriteDebugFile("\r\n	Старт PrintApp/%s/%s/%s\r\n", dataModel.getKds(), dataModel.getDt(), sarg1);

		final StoreDataModel.StoreCodeMap c = dataModel.getCodeMap(sarg1);
		if (c != null) {
			try {
				
				c.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(keyrMap -> {
					keyrMap.getValue().entrySet().stream().sorted(Map.Entry.comparingByKey())
					.forEach(strMap -> {																
						WriteDebugFile("	%s\\%s\\", keyrMap.getKey(), strMap.getKey());
						strMap.getValue().entrySet().stream().sorted(Map.Entry.comparingByKey())
							.forEach(colMap -> WriteDebugFile("%s=%s;", colMap.getKey(), colMap.getValue()));
						WriteDebugFile("\r\n");
					});
				});
				
			} catch (Exception eo) {
				log.error("zPrintApp", eo);
				return "0";
			}
		}
		WriteDebugFile("\r\n	Стоп PrintApp/%s/%s/%s	", dataModel.getKds(), dataModel.getDt(), sarg1);
		return "0";
	}

	private String zSetCell(List<String> params) {
		dataModel.setColMapValue(params.get(0), params.get(1), params.get(3), params.get(2), params.get(4));
		return "0";
	}

	private final DateFormat DATEFORMAT_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");

	private String zEvaluate(List<String> params) {
		String ret = Evaluate(params.get(2),
				var2Map(new String[] { "%date", DATEFORMAT_ddMMyyyy.format(dataModel.getDtAsDate()) }));
		if (CalcFlag == 0 && ret.equals("0"))
			ret = "";
		dataModel.setColMapValue("$Calc$", params.get(0), "$empty$", params.get(1), ret);
		return ret;
	}


	boolean createPath(String code)
	{
		if (this.ValueIndex.add(code)) {
			return true;
		}
		return false;
	}

	private String zLoadBufFic(String code)
	{
		createPath(code);
		return "0";
	}
	
	private String zLoadBuf(String code, String codeNew, boolean noCheckExist)
	{
		if (createPath(codeNew) || noCheckExist)
		{
			final String filter = this.getVar("$loadcolumns$");
			final Set<String> columns;
			
			if (!filter.isBlank())
			{
				columns = new HashSet<>();
			    Collections.addAll(columns,  filter.toLowerCase().split(","));
			    }
			else 
			{
				columns = null;
			}
			
			final ValueByRefLoadBuf byRef = new ValueByRefLoadBuf();
		
			final MainLogicBase.ConsumerKeyValue consumer = new MainLogicBase.ConsumerKeyValue() {
			
			@Override
			public void accept(String key, String value) {
						
				if (value.length() > 0 && (columns == null || columns.contains(key.toLowerCase())))
				{
						if (byRef.colMap != null )
							byRef.colMap.put(key, value);			
						else
							byRef.colMap = MainLogic.this.dataModel.setColMapValue(codeNew, byRef.strcode, byRef.key_r, key, value);
				}
			}
		};
		
		MetaDAO.queryLdvFinDatalByBikAndDateAndCode(dataModel, code, new MetaDAO.ConsumerStrcodeKeyrVal() {
			
			@Override
			public void accept(String strcode, String key_r, String val) {
				
				byRef.strcode = strcode;
				byRef.key_r = key_r;
				byRef.colMap = null;
				MainLogicBase.var2Map(val, consumer);		
			}
		});
		
		final MainLogicBase.ConsumerKeyValue consumer$attrib$2 = new MainLogicBase.ConsumerKeyValue() {
			
			@Override
			public void accept(String key, String value) {
						
				if (byRef.colMap != null )
					byRef.colMap.put(key, value);			
				else
					byRef.colMap = MainLogic.this.dataModel.setColMapValue("$attrib$2", byRef.strcode, codeNew, key, value);
				
			}
		};
		
		
		MetaDAO.queryLdvFinDatalByBikAndDateAndCodeAndKeyR( dataModel, "$attrib$2", code, new MetaDAO.ConsumerStrcodeVal() {
			
			@Override
			public void accept(String strcode, String val) {
						
				byRef.strcode = strcode;
				byRef.colMap = null;
				MainLogicBase.var2Map(val, consumer$attrib$2);		
			}
		});
		
    }
		return "0";
}
	
	private String zLoadBuf(String code)
	{
		return zLoadBuf(code, code, false);
	}
	
	private String zReloadBuf(String code)
	{
		zClearBuf(code);
		return zLoadBuf(code, code, true);
	}

	private String zUnis(String sarg1, String sarg2, String sarg3) {
		return zUnisK(sarg1, sarg2, sarg3, "$empty$");
	}


	private String zUniv(String sarg1, String sarg2, String sarg3) {
		final String ret = zUnis(sarg1, sarg2, sarg3);
		return ret.isEmpty() ? "0" : ret;
	}

	private String zUniv(List<String> params) {
		return zUniv(params.get(0), params.get(1), params.get(2));
	}

	private String zUnivK(List<String> params) {
		final String ret = zUnisK(params.get(0), params.get(1), params.get(2), params.get(3));
		return ret.isEmpty() ? "0" : ret;
	}

	private String zUnisK(String code, String strcode, String colcode, String key_r) {
		String sum_b = dataModel.getColumnValue(code, strcode, key_r, colcode);

       if (sum_b.isEmpty() && !code.equals("$")) {
	      String val;
		   boolean bGetValFromLdvFinDatal = false;

		   if (key_r.equals("$empty$")) {
			   if (!ValueIndex.contains(code)) bGetValFromLdvFinDatal = true;
		   } else {
			   if (code.contains("$attrib$")) {
				   if (!ValueIndex.contains(code,key_r)) bGetValFromLdvFinDatal = true;
			   } else {
			   if (!ValueIndex.contains(code)) bGetValFromLdvFinDatal = true;
			   }
		   }

       	if (bGetValFromLdvFinDatal)
       	{
       	    val = MetaDAO.getValFromLdvFinDatal(dataModel, code, strcode, key_r);
       		if (CtrlDebug) {
       			WriteDebugFile("	База %s %s %s",
       					dataModel.getKds(), dataModel.getDt(), code);
       		}
       		
       			
       		if( val.isEmpty())
       			return "";
       	
       		sum_b = f_ldv_get_add_info( val, colcode);
       	}
		}
	       		
	
		if (!sum_b.isEmpty())
			CalcFlag = 1;
		return sum_b;
	}
	
	
	String LoadBuf(String bik, String dt, String code, String strcode, String colcode, String key_r, String sval)
	{
		dataModel.setColMapValue(bik, dt, code, strcode,  key_r, colcode, sval);
		return "0";
	}	
    
	String LoadBuf(final LdvBuffer buffer)
	{
		dataModel.setColMapValue(buffer.bik, buffer.dt, buffer.code, buffer.strcode,  buffer.key_r, buffer.colcode, buffer.sval);
		return "0";
		
	}	
	
	private String zMakeCbcList(List<String> params) {
		String sql = params.get(2);
		
		if (sql.isEmpty()) {
   		 log.warn("MakeCbcList: отсутствует sql-запрос '{}'", params);
			return "0";
		}
		
		final String cbcDopCode;
		final String cbcDopStrcode;
		final String cbcDopKeyR;
		final Map<String, String> specMap = dataModel.getColMap("$", "$", "$empty$", false);

		if (specMap != null) {
			String cbcDopCodeTemp = specMap.remove("$CbcDopCode$");
			if(cbcDopCodeTemp != null && cbcDopCodeTemp.length() > 0) {
				String cbcDopStrcodeTemp = specMap.remove("$CbcDopStrcode$");
				if(cbcDopStrcodeTemp != null && cbcDopStrcodeTemp.length() > 0) {
					String cbcDopKeyRTemp = specMap.remove("$CbcDopKey_r$");
					cbcDopCode = cbcDopCodeTemp;
					cbcDopStrcode = cbcDopStrcodeTemp;
					cbcDopKeyR = (cbcDopKeyRTemp != null)? cbcDopKeyRTemp: "$empty$";
				} else {
					cbcDopCode = null;
					cbcDopStrcode = null;
					cbcDopKeyR = null;
				}
			} else {
				cbcDopCode = null;
				cbcDopStrcode = null;
				cbcDopKeyR = null;
			}
		} else {
			cbcDopCode = null;
			cbcDopStrcode = null;
			cbcDopKeyR = null;
		}

		String code = params.get(0);
		final List<Element> codeList;
		if (code.contains("{")) {
			codeList = parse(code);
		} else {
			if (isMetadata(code))
				codeList = storageElements.get(code);
			else {
				codeList = null;
				this.ValueIndex.add(code);
			}
		}
		
		sql = sql.replace("%date", "{d '" + dataModel.getDt() + "'}");
		sql = sql.replace("%bik", dataModel.getKds());

		final boolean pCtrlDebug = CtrlDebug;
		try {
			CtrlDebug = false;
			
			final String cbcDopSqlAlias = (specMap != null)? specMap.remove("SQL$alias"): null;
			final Map<String, String> sqlAlias;
			if  (cbcDopSqlAlias != null) {
				final String[] SQLalias = cbcDopSqlAlias.split(",");
				Map<String, String> sqlAlias__ = null;
				for (final String entr : SQLalias) {
					final int p = entr.indexOf('=');
					if (p > 0) {
						if (sqlAlias__ == null)
							sqlAlias__ = new HashMap<>();
						sqlAlias__.put(entr.substring(0, p),  entr.substring(p + 1));
					}	
				}
				sqlAlias = sqlAlias__;
			} else {
				sqlAlias = null;
			}
			
			final String SQLaliasErase = (specMap != null)? specMap.remove("SQL$alias$erase"): null;
			
			final String sarg2 = params.get(1);
			final int sarg2type;
			final List<Element> elements;
			if (sarg2.startsWith("{")) {
				sarg2type = 1;
				elements = parse(sarg2, "MakeCbcList", CoreFunc.MAKECBCLIST);
			} else  {
				if (isMetadata(sarg2)) {
					sarg2type = 1;
					elements = storageElements.get(sarg2);
				} else	if (!sarg2.equals("$empty$")) {
					sarg2type = 2;
					elements = null;
				} else {
					sarg2type = 0;
					elements = null;
				}
			}

			final String filter = this.getVar("$loadcolumns$");
			final Set<String> columns;
			
			if (!filter.isBlank())
			{
				columns = new HashSet<>();
			    Collections.addAll(columns,  filter.toLowerCase().split(","));
			} else {
				columns = null;
			}
			
			final ValueByPtr<String> strcodeByPtr =  new ValueByPtr<String>("");
			
	        MetaDAO.queryByRow(sql, sarg2type != 1 ? 
					(id, name) -> {
						switch (id) {
							case 1:
								return "$strcode$";
							case 2:
								return "$name$";
							default:
								final String col = name.toLowerCase();
								return (sqlAlias != null)? sqlAlias.getOrDefault(col, col): col;
						}
					}
				: null,
				(elements == null) ? strcode -> strcodeByPtr.value = strcode : null, columns, oneRowValue -> {
					
					for (ThreadVariable.ParseCol parseCol : tv.CtrlCol()) {	
			                String tmp = zRemS(CalculateM(parseCol.frm, oneRowValue, CoreFunc.MAKECBCLIST));
							oneRowValue.put(parseCol.id, tmp);
					}

					if (cbcDopCode != null) {
						String tmpval = oneRowValue.get(cbcDopStrcode);
						if (tmpval != null && !dataModel.isData(dataModel.getKds(), dataModel.getDt(), cbcDopCode, tmpval, cbcDopKeyR)) {
							return;
						}
					}
					
					String codeOrCodeCalculated = (codeList != null)? zRemS(CalculateM(codeList, oneRowValue, CoreFunc.MAKECBCLIST)): code;
					if (sarg2type == 2) {
						codeOrCodeCalculated = codeOrCodeCalculated + "_" +  sarg2;
					}	
					final String strcode = (elements != null)? zRemS(CalculateM(elements, oneRowValue, CoreFunc.MAKECBCLIST)): strcodeByPtr.value;

					if (SQLaliasErase != null && SQLaliasErase.length() > 0)
						oneRowValue.keySet().removeIf(key -> SQLaliasErase.contains(key));

					dataModel.setColMap(codeOrCodeCalculated, strcode,  "$empty$", oneRowValue);
				
				}, false);
			
		} catch (Exception e) {
			 log.error("zMakeCbcList", e);
			return "0";
		}
		finally
		{
			CtrlDebug = pCtrlDebug;
		}
		return "0";	
	}
	
	
	private StringBuilder var_zConCat;
	
	private synchronized String zConCat(List<String> params)
	{
		if (var_zConCat == null)
			var_zConCat = new StringBuilder(1024);
		else
			var_zConCat.setLength(0);
		
		var_zConCat.append('[');

		for(int i = 0; i<params.size(); i++)
			var_zConCat.append(params.get(i));
		return var_zConCat.append(']').toString();
	}

	private String zClearBuf(String code)
	{
		dataModel.removeCodeMap(code);
		return "0";
	}
			
	private String zCtrlAddParseEl(List<String> params)
	{
		tv.CtrlEl().add(new ThreadVariable.ParseEl(params.get(0), params.get(1), params.get(2)));
		return "";
	}
	private String zCtrlAddParseElEx(List<String> params)
	{
		tv.CtrlEl().add(new ThreadVariable.ParseEl(params.get(0), params.get(1), params.get(2), params.get(3)));
		return "";
	}
	private String zCtrlAddParseCol(List<String> params)
	{
		tv.CtrlCol().add(new ThreadVariable.ParseCol(params.get(0), params.get(1)));
		return "";
	}
	
	private <T> void zCtrlClearParseList(List<T> list)
	{
		if (list.size() > 0) {
			
			boolean isParseCol =  	list.get(0) instanceof ThreadVariable.ParseCol;
			for(T t: list) {
				String frm = (isParseCol)?((ThreadVariable.ParseCol)t).frm:((ThreadVariable.ParseEl)t).frm;
				storageElements.remove(frm);
			}
			list.clear();
		}
	}
	
	private String zCtrlClearParseList()
	{
		zCtrlClearParseList(tv.CtrlCol());
		zCtrlClearParseList(tv.CtrlEl());
		return "";
	}

}
