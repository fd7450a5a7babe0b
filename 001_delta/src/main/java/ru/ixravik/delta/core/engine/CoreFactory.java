package ru.ixravik.delta.core.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidParameterException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.HighPriorityThread;
import ru.ixravik.delta.base.JsonStringBuilder;
import ru.ixravik.delta.base.Stack;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.SubListRangeCheck;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.Config;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.MetaDAO;
import ru.ixravik.delta.core.data.Triple;

public class CoreFactory {
	
	private static final Logger log = LoggerFactory.getLogger(CoreFactory.class);
	private static final boolean PARSE_EXCEPTION = SysUtils.getenv("DELTA_CORE_PARSE_EXCEPTION");
	private static final String QUERY_SUFFIX = 
			  "from LDV_LOGCTRL_DATA LLD where DEACTIVATE != 1 and (B_DATE = (select max(B_DATE) from LDV_LOGCTRL_DATA where "
			+ "CCODE = LLD.CCODE and SCODE = LLD.SCODE and B_DATE <= ?) or B_DATE > ?)";
	private static final String DISABLE_USE_STREAM_MODE = "Запрет использования для потокового режима";
	
    private static class Statistics {
    	Map<String, String> exceptions = new HashMap<>();
		int[] function = new int[CoreFunc.size()];
		int[] operator = new int[CoreOperator.size()];
		
		void print() {
			print(List.of(CoreFunc.values()).stream().filter(e -> e.isMetadata()).toArray(), function);
			print(List.of(CoreOperator.values()).stream().filter(e -> !e.equals(CoreOperator.UNARY_MINUS)).toArray(), operator);
		}
		
		private static <T> void print(T[] keys, int[] values) {
			System.out.println(keys.getClass().getSimpleName() + ":");
			getStats(keys, values).forEach((key, value) -> System.out.println(key + ", " + value));
			List<String> unused = getUnused(keys, values);
			System.out.println(String.format("Unused(%d): %s", unused.size(), String.join(", ", unused)));
		}
		
		private static <T> Map<String, Integer> getStats(T[] keys, int[] values) {
			return IntStream.range(0, keys.length).boxed()
			.map(i -> new int[] {i, values[i]})
			.filter(f -> f[1] != 0)
			.sorted((o1, o2) -> o2[1] - o1[1])
			.collect(Collectors.toMap(
			      i -> keys[i[0]].toString()
			    , i -> i[1]
			    , (e1, e2) -> e1
			    , LinkedHashMap::new));
		}

		private static <T> List<String> getUnused(T[] keys, int[] value) {
			return IntStream.range(0, keys.length).boxed()
			.filter(i -> value[i] == 0)
			.map(i -> keys[i].toString())
			.filter(key -> !key.equals("("))
			.sorted()
			.collect(Collectors.toList());
		}
    }
    
    /** Получение формулы как последнего элемента разобранного выражения */
	public static ElementFormula getFormula(List<Element> elements) {
    	if (elements != null) {
    		int size = elements.size();
			if (size > 0)
				return (ElementFormula) elements.get(size - 1);
			return ElementFormula.EMPTY;
    	}
		
		throw new InvalidParameterException("getFormula: отсутствует описание формулы");
    }
    
    /** Получение формулы в виде строки, включая служебные теги */
    public static String toString(List<Element> elements) {
    	ElementFormula element = getFormula(elements);
    	if (element != null)
    		return element.toString();
    	return "";
    }
    
    /** Получение формулы в виде строки в одну линию, включая служебные теги */
    public static String toLine(List<Element> elements) {
    	return toString(elements)
    			.replace("\r\n", "\u0007")
    	        .replace("\r", "\u0007")
    	        .replace("\n", "\u0007")
    	        ;
    }
    
    /** Получение формулы в виде строки только для отладки.
     * В названиях функций GETCTRLGROUP и GETCALCGROUP латинские o/O заменяются на кириллицу */
    public static String toJDebug(List<Element> elements) {
    	String result = toString(elements);
    	for(Element element : elements) {
    		if (element instanceof ElementFunction) {
    			ElementFunction elementFunction = (ElementFunction) element;
    			if (elementFunction.equals(CoreFunc.GETCTRLGROUP) ||
    				elementFunction.equals(CoreFunc.GETCALCGROUP)   )
    				result = result.replace(
    						  elementFunction.getFuncNameScript()
    						, elementFunction
    							.getFuncNameScript()
    							.replace('o', 'о')
    							.replace('O', 'О')
    					);
    		}
    	}
    	return result;
    }
    
    /** Сериализация выражения с описанием формулы */
	public static byte[] serialize(List<Element> tokens) throws IOException {
		if (tokens == null)
			return new byte[0];
		try (ByteArrayOutputStream byteObject = new ByteArrayOutputStream();
			 ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteObject);) {
			
			objectOutputStream.writeObject(tokens);
			return byteObject.toByteArray();
		}
	}

	/** Десериализация выражения с описанием формулы */
	@SuppressWarnings("unchecked")
	public static List<Element> deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		if (bytes == null || bytes.length == 0)
			return Collections.emptyList();
		try (ByteArrayInputStream byteObjectInput = new ByteArrayInputStream(bytes);
			 ObjectInputStream objectInputStream = new ObjectInputStream(byteObjectInput);) {
			
			return (List<Element>) objectInputStream.readObject();
		}
	}
    
    /** Разбор всех формул мета-данных и, при save, запись в БД поля BFORM(binary form) */
    public static String compile(boolean save, Consumer<Triple<Integer, Long, Double>> progress) throws SQLException, IOException {
    	JsonStringBuilder sb = new JsonStringBuilder().beginArray();
    	ResultSet resList = null;
    	try (HighPriorityThread hpt = new HighPriorityThread()) {
			// Получение формул отчетов из мета-данных
			Date date = new Date(System.currentTimeMillis());
			long countAll = MetaDAO.queryLong("select count(*) " + QUERY_SUFFIX, date, date);
		    if (countAll != 0) {
		    	long sizeAll = MetaDAO.queryLong("select sum(length(FORM)+length({fn concat('',add_info)})) " + QUERY_SUFFIX, date, date);
		    	int sizeProgress = 0, sizeCompile = 0, count = 0;
		    	Statistics statistics = new Statistics();
		    	String lastCCODE = null;
		    	String sql = "select CCODE, SCODE, FORM, B_DATE, ADD_INFO" + (save ? ", BFORM " : " ") + QUERY_SUFFIX + " order by CCODE";
		        resList = save 
		        		? MetaDAO.freeQueryUpdatableR(sql, date, date)
		        		: MetaDAO.freeQueryR(sql, date, date);
		        while(resList.next()) {
		        	String frm = resList.getString(3);
		        	sizeProgress += frm.length();
	    			count++;
	    			int posDelim = frm.indexOf('@');
		    		if (posDelim != -1)
		    			frm = frm.substring(0, posDelim);
		    		sizeCompile += frm.length();
					List<Element> elements = parse(frm, "form", statistics);
					if (save) {
						resList.updateBytes(6, serialize(elements));
						resList.updateRow();
					}
					
					String add_info = resList.getString(5);
					if (add_info != null) {
						sizeProgress += add_info.length();
						Map<String, String> vars = MainLogic.var2Map(add_info, true, new Consumer<String>() {
							@Override
							public void accept(String message) {
								statistics.exceptions.put("add_info", message);
							}});
						parse(vars, "predicat", statistics);
						parse(vars, "rowpredicat", statistics);
						parse(vars, "sort", statistics);
						parse(vars, "code", statistics);
						parse(vars, "code.distinct", statistics);
					}
					
					if (statistics.exceptions.size() != 0) {
						String currCCODE = resList.getString(1); 
						if (!currCCODE.equals(lastCCODE)) {
							if (lastCCODE != null)
								sb.endArray().end();
							JsonStringBuilder builder = sb.begin();
							lastCCODE = currCCODE;
							builder
							.append("ccode", currCCODE)
							.beginArray("errors");
						}
						sb
						.begin()
						.append("scode", resList.getString(2))
						.append("b_date", SysUtils.dfUTC_DATE.format(resList.getObject(4)))
						.appendMap("list", statistics.exceptions, true)
						.end();
						statistics.exceptions.clear();
					}
					
					if (count % 100 == 0 || count == countAll) {
						if (progress != null)
							progress.accept(new Triple<Integer, Long, Double>(count, countAll, sizeProgress * 100d / sizeAll));
					}
	
					if (count == 200000)
						break;
		        }
		        log.info("parse: length: {}/{}", sizeCompile, sizeAll);
		        if (lastCCODE != null)
					sb.endArray().end();
	
		        if (Config.isRunJVM())
		        	statistics.print();
		    }
		    return sb.endArray().toString();
    	} finally {
    		MetaDAO.Close(resList);
    	}
    }

    /** Очистка всех элементов */
    public static void clear(List<Element> elements) {
    	for (Element element : elements)
    		element.clear();
    }

	/** Разбор строки в формулу */
	private static List<Element> parse(String frm, String key, Statistics statistics) {
		try {
			List<Element> elements = parse1(frm, null, true, true);
			for (Element element : elements) {
				if (element instanceof ElementFunction)
					statistics.function[((ElementFunction)element).ordinal()]++;
				else
					if (element instanceof ElementOperator)
						statistics.operator[((ElementOperator)element).ordinal()]++;
			}
			return elements;
		} catch (ParseException e) {
			statistics.exceptions.put(key, e.getMessage());
			return null;
		}
	}
	
	/** Разбор строки в формулу */
	private static void parse(Map<String, String> vars, String key, Statistics statistics) {
		String frm = vars.get(key);
		if (frm != null)
			parse(frm, key, statistics);
	}
    
    /** Разбор текста с формулой */
    private static List<Element> parse0(String frm, String scode, boolean exception, boolean checkingRestrictUseStreamMode, final Map<String, Object> errors, boolean top_level) throws ParseException {
    	String original = frm;
    	frm = frm
    			.replace("\r", "")
    			.replace("\n", "")
    			.trim()
    			;
    	
    	if (frm.isEmpty())
    		return Collections.emptyList();

		if (frm.charAt(0) == '{') {
			int frmLength = frm.length();
			if (frmLength > 1 && frm.charAt(frmLength - 1) == '}')
				frm = frm.substring(1, frmLength - 1);
			else errors.put("Отсутствует }", null);
		}
		
		Formula formula = new Formula(frm, errors);
		String cur = formula.getToken();

		Stack<Element> stack = new Stack<>(256);
		stack.add(ElementBracket.ELEMENT);
		BracketLevel bracketLevel = new BracketLevel(new BracketLevel.IError() {
			@Override
			public void save(String group, String message) {
				formula.error(group, message);
			}
		});
		
		int countGroup = 0;
		Macro macro = null;
		List<ElementFormula> elementFormulaList = null;
		Element element = null;
		List<Element> result = new ArrayList<>();
		while(cur != null) {
			boolean bMaybeCurlyBracket = false;
			if (!cur.equals("(")) {
				if (cur.equals(")")) {
					formula.setBracketClose();
					while(stack.size() > 0) {
						Element cur_st = stack.pop();
						if (cur_st instanceof ElementBracket)
							break;
						result.add(cur_st);
					}
					
					int pos = bracketLevel.pop();
					if (pos >= 0) {
						Element prevision = stack.peek();
						if (!(prevision instanceof ElementFunction))
							bracketLevel.check(formula.getFormula().substring(pos, formula.getPosition())); 
					}
					element = null;
										
				} else {
					if (cur.equals(",")) {
						bracketLevel.setComma();
						while (stack.size() > 0) {
							Element cur_st = stack.peek();
							if (cur_st instanceof ElementBracket)
								break;
							result.add(cur_st);
							stack.remove_last();
						}
						bMaybeCurlyBracket = true;
						element = null;
						
					} else {
						int priority = -1;
						if (stack.size() > 0) {
							
							while(stack.size() > 0) {
								Element cur_st = stack.peek();
								if (cur_st instanceof ElementBracket)
									break;
								if (priority == -1)
									priority = getPriority(cur);
								if (priority > cur_st.getPriority())
									break;
								
								result.add(cur_st);
								stack.remove_last();
							}
							
							CoreFunc coreFunc = CoreFunc.get(cur);
							if (coreFunc != null) {
								int paramCount = formula.getParamCount(coreFunc);
								if (paramCount >= 0) {
									formula.checkFunction();
									element = new ElementFunction(
											  coreFunc
											, cur
											, formula.getPosition() - coreFunc.toString().length()
											);
									
									String group = coreFunc.checkParamCount(paramCount);
									if (group != null)
										formula.error(group, String.format("%s(%s)", 
												coreFunc.toString(),
												formula.getArguments()));

									if (coreFunc.isUnlimitedParams())
										((ElementFunction)element).setParamCount(paramCount);
									
									stack.push(element);
								} else stack.push(new ElementParameter(cur));
								element = null;
								
							} else {
								CoreOperator oper = CoreOperator.get(cur);
								if (oper != null) {
									boolean skipElement = false;
									switch (oper) {
									
									case DELIM:
										{
											int size = result.size();
											if (size > 0) {
												element = result.get(size - 1);
												if (element instanceof ElementFunction)
													((ElementFunction)element).setSkipResult(true);
												else formula.error("Оператор не применим в данном контексте", 
														formula.getUnprocessedVisible(
																formula.getPosition() - 2));
											}
										}
										
										skipElement = true;
										break;
										
									case MINUS:
										{
											if ((element instanceof ElementOperator)) {
												if (stack.peek() instanceof ElementBracket)
													formula.error("Подряд несколько операторов", element.toString() + oper.toString());
												else oper = CoreOperator.UNARY_MINUS;
												
											} else {
												if (element instanceof ElementBracket || result.size() == 0)
													oper = CoreOperator.UNARY_MINUS;
												else
													if (stack.peek() instanceof ElementBracket) {
														int index = stack.size();
														if (index > 1) {
															element = stack.get(index - 2);
															if (element instanceof ElementOperator || element instanceof ElementBracket) {
																element = result.get(result.size() - 1);
																if (element instanceof ElementOperator) {
																	if (((ElementOperator)element).getPriority() < CoreOperator.MINUS.getPriority()) 
																		oper = CoreOperator.UNARY_MINUS;
																}
															}
														}
													}
											}
										}
										break;
									}
									
									formula.setOperator(oper.isUnary() || oper.equals(CoreOperator.PLUS));
									if (skipElement) {
										element = null;
									} else stack.push(element = new ElementOperator(oper));
									
								} else {
									if (macro == null)
										macro = new Macro();
								
									stack.push(element = macro.create(cur));
								}
							}
							
						} else break;
					}
				}
				
			} else {
				formula.setBracketOpen();
				
				if (element != null) {
					if (!(element instanceof ElementBracket) && !(element instanceof ElementOperator)) {
						formula.error("Неподдерживаемая функция", element.toString());
					}
				}
				
				Element prevision = stack.size() > 0 ? stack.peek() : null;
				stack.push(element = ElementBracket.ELEMENT);
				bMaybeCurlyBracket = true;
				if (prevision != null && prevision instanceof ElementFunction)
					bracketLevel.push();
				else
					bracketLevel.push(formula.getPosition() - 1);
			}
			
			cur = formula.getToken();
			if (bMaybeCurlyBracket && cur != null && cur.charAt(0) == '{') {
				if (elementFormulaList == null)
					elementFormulaList = new ArrayList<>();
				
				List<Element> group = parse0(
						  cur.substring(1, cur.length() - 1)
						, scode + "#" + String.valueOf(countGroup++)
						, exception
						, checkingRestrictUseStreamMode
						, errors
						, false
						);
				if (group.size() > 0)
					elementFormulaList.add(getFormula(group));
				
				stack.push(new ElementGroup(group.isEmpty() 
						? Collections.emptyList()
						: group));
				cur = formula.getToken();
				element = null;
			}
		}
		
		result.add(new ElementFormula(
				original,
				scode,
				macro,
				elementFormulaList));
		
		if (stack.size() != 0 || formula.getUnprocessed().length() != 0 || bracketLevel.getLevel() < -1) { 
			StringBuilder sb = new StringBuilder();
			if (!exception) {
				sb.append("Синтаксическая ошибка");
				if (scode != null && !scode.isBlank())
					sb.append(" (").append(scode).append(')');
				sb
				.append(":\r\n")
				.append(formula.getFormula())
				.append("\r\nНеобработанные данные: ");
			}
			
			sb.append(stack.size() != 0 
					? String.join(",", stack.stream().map(e -> e.toString()).collect(Collectors.toList()))
					: formula.getUnprocessed());
			
			if (bracketLevel.getLevel() < -1) {
				if (sb.length() > 0)
					sb.append("\r\n");
				sb.append("Закрывающихся скобок больше чем открывающихся");
			}
			
			String message = sb.toString();
			if (exception)
				errors.put(message, null);
			else log.warn(message);
		}
		
		check0(result, errors);
		if (checkingRestrictUseStreamMode)
			checkDisableUseStreamMode(result, errors);
		
		if (top_level && errors.size() > 0 && !exception) {
			String message = ParseException.getMessage(errors);
			if (scode != null)
				message = "(" + scode + ") : " + message;
			if (log.isDebugEnabled())
				log.debug("{} check {}", StackTrace.getСallerName(7), message);
			else log.warn("check {}", message);
		}
		return result;
	}
    
	/** Разбор текста с формулой, при exception ошибки передаются исключением */
	private static List<Element> parse1(String frm, String scode, boolean exception, boolean checkingRestrictUseStreamMode) throws ParseException {
		final Map<String, Object> parseError = new HashMap<String, Object>();
		try {
			return parse0(frm, scode, exception, checkingRestrictUseStreamMode, parseError, true);
			
		} finally {
			if (exception && parseError.size() > 0)
				throw new ParseException(parseError);
		}
	}
	
	/** Разбор текста с формулой без генерации исключения */
    public static List<Element> parse(String formula, String scode) {
    	try {
			return parse1(formula, scode, false, false);
		} catch (ParseException e) {
			if (log.isDebugEnabled())
				log.error("{} parse ({}): {}", StackTrace.getСallerName(5), scode, e.getMessage());
			else log.error("parse ({}): {}", scode, e.getMessage());
			return Collections.emptyList();
		}
    }
       
    /** Проверка формулы */
    public static void check(String formula) throws ParseException {
    	parse1(formula, null, true, false);
	}
    
    /** Содержит ли формула определённую функцию */
    public static boolean containsFunction(List<Element> elements, CoreFunc coreFunc) {
		return elements.stream().anyMatch(e ->
				(     e instanceof ElementFunction && ((ElementFunction)e).equals(coreFunc))
				|| (e instanceof ElementGroup      && containsFunction(((ElementGroup)e).getElements(), coreFunc))
				);
	}
    
    /** Если ли переопределенные наименования вычисляемых полей в справочнике  */
    public static boolean containsComp(List<Element> elements) {
    	return getFormula(elements).containsComp();
    }
    
    /** Содержится ли замена определенного поля режима с вычилением полей */
    public static boolean containsComp(List<Element> elements, String name) {
    	return getFormula(elements).containsComp(name);
    }
    
    /** Получение переопределенных наименований вычисляемых полей в справочнике  */
    public static Set<String> getCompName(List<Element> elements) {
    	return getFormula(elements).getCompName();
    }

    /** Переопределения имени справочника */
    public static void setMacro(List<Element> elements, Map<String, String> colMap) {
    	getFormula(elements).setMacro(colMap);
    }
   
    /** Переопределения имени вычисляемых полей в справочнике  */
    public static void setComp(List<Element> elements, Map<String, String> colMap) {
    	getFormula(elements).setComp(colMap);
    }

    /** Переопределения имени вычисляемых полей в справочнике  */
    public static void setComp(List<Element> elements, Map<String, String> colMap, String strcode, String keyr) {
    	getFormula(elements).setComp(colMap, strcode, keyr);
    }
    
    /** Изменение значение параметра */
    public static void setParam(List<Element> elements, String name, String value) {
    	elements.stream()
    	.filter(e -> e instanceof ElementParameter && ((ElementParameter)e).getName().equals(name))
    	.forEach(e -> ((ElementParameter)e).setValue(value));
	}
    
    /** Передача списка без предпоследнего элемента*/
	public static List<Element> subListWithoutPenultimateElement(List<Element> elements, int fromIndex) {
		final int sizeSource = elements.size();
		SubListRangeCheck.subListRangeCheck(fromIndex, sizeSource, sizeSource);
		if (sizeSource < 2)
			throw new IndexOutOfBoundsException("size(" + sizeSource + ") > 1");
		return new AbstractList<Element>() {
			private final int size = sizeSource - fromIndex - 1;
			private final int lastIndex = size - 1;
			@Override
			public int size() {
				return size;
			}
			
			@Override
			public Element get(int index) {
				if (index < 0 || index > lastIndex)
					throw new IndexOutOfBoundsException("index out of range: " + index);
				if (index == lastIndex)
					index++;
				return elements.get(fromIndex + index);
			}
			
		};
	}
	
	private static int getPriority(String token) {
		CoreOperator oper = CoreOperator.get(token);
		return oper != null 
				? oper.getPriority()
				: 9; // Приоритет любой функции
	}

	/** Проверка, что количество операндов допустимо для оператора или функции */
	private static void check0(List<Element> elements, Map<String, Object> parseErrors) {
		int param_count = 0;
		for (Element element : elements) {
			
			if (element instanceof ElementParameter || element instanceof ElementParameterComp) {
				param_count++;
				continue;
			}
			
			if (element instanceof ElementFunction) {
				ElementFunction elementFunction = (ElementFunction) element;
				int arg_count = elementFunction.getParamCount();
				switch (arg_count) {
				case 0:
					param_count++;
					break;
					
				case 1:
					break; // один аргумент заменяется результатом функции
					
				default:
					param_count -= arg_count - 1;
				}
				if (elementFunction.isSkipResult())
					param_count--;
				
				continue;
			}
			
			if (element instanceof ElementOperator) {
				if (param_count >= 2)
					param_count--;
				continue;
			}
			
			if (element instanceof ElementGroup) {
				param_count++;
				continue;
			}
			
			if (element instanceof ElementFormula) {
				continue;
			}
			
			parseErrors.put("Неподдерживаемый тип элемента", element.getClass().getName());
			return;
		}
		
		switch (param_count) {
		case 0:
			parseErrors.put("Результат неопределён", null);
			break;
			
		case 1:
			break;
			
		default:
			if (param_count > 0)
				parseErrors.put("В стеке лишний операнд", String.valueOf(param_count - 1));
		}
	}
	
	/** Проверка, что отчет может использоваться в потоковом режим
	 * Не допускает GetUserInfo($menupath$)
	 * Не допускает MessageBox и MessageBox2*/
	private static void checkDisableUseStreamMode(List<Element> elements, Map<String, Object> parseErrors) {
		Element lastElement = null;
		Set<String> setExtra = null;
		for (Element element : elements) {
			
			if (element instanceof ElementFunction) {
				CoreFunc coreFunc = ((ElementFunction)element).getCoreFunc();
				switch(coreFunc) {
				case GETUSERINFO:{
					if (lastElement != null && lastElement instanceof ElementParameter
							&& ((ElementParameter)lastElement).getValue().equals("$menupath$")) {
						if (setExtra == null)
							setExtra = new HashSet<String>();
						setExtra.add("GetUserInfo($menupath$)");
					}}break;
					
				case MESSAGEBOX:
				case MESSAGEBOX2:
					if (setExtra == null)
						setExtra = new HashSet<String>();
					setExtra.add(coreFunc.toString());
					break;
				}
			}
			
			lastElement = element;
		}
		
		if (setExtra != null)
			parseErrors.put(DISABLE_USE_STREAM_MODE, setExtra);
	}

	public static boolean isPARSE_EXCEPTION() {
		return PARSE_EXCEPTION;
	}

}
