package ru.ixravik.delta.core.engine;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Разбор формулы на токены с накоплением ошибок разбора
 */
class Formula {
	
	/**
	 * Сообщение об ошибке - Отсутствует }
	 */
	static final String MISSING_CURLY_CLOSING_BRACKET = "Отсутствует }";
	
	/**
	 * Сообщение об ошибке - Разделитель пробел
	 */
	private static final String MESSAGE_SPACE_SEPARATOR = "Разделитель пробел";

	/**
	 * Сообщение об ошибке - Отсутствует операнд
	 */
	private static final String MESSAGE_MISSING_OPERAND = "Отсутствует операнд";
	
	/**
	 * Количество символов слева и справа от позиции при показе унарной операции
	 */
	private static final int UNARY_OPERATION_OFFSET = 20;

	/**
	 * Смещение влево при показе места использования пробела
	 */
	private static final int FORMULA_VISIBLE_LEFT_OFFSET = 7;
	
	/**
	 * Длина показа необработанной формулы
	 */
	private static final int SUBFORMULA_VISIBLE_MAXIMUM_LENGTH = 64;
	
	/**
	 * Список символов для поиска токенов уровня 1
	 */
	private static final char[] TOKEN_LIST1 = ",()+=-*\\^".toCharArray();
	
	/**
	 * Список символов для поиска токенов уровня 2
	 */
	private static final char[] TOKEN_LIST2 = ",()+=-*/><^{|!".toCharArray();

	/**
	 * Формула для обработки
	 */
	private final String formula;
	
	/**
	 * Коллекция ошибок, возникших при обработке формулы
	 * 
	 */
	private final Map<String, Object> errors;
	
	/**
	 * Оставшаяся часть формулы к обработке
	 */
	private String unprocessed;
	
	/**
	 * Аргументы функции между открывающей и закрывающей скобками
	 */
	private String arguments;
	
	/**
	 * Признак однократного возврата закрывающей скобки по окончании формулы
	 */
	private boolean isReturnCloseBracket = true;

	/**
	 * Текущая позиция в формуле
	 */
	private int position = 0;
	
	/**
	 * Счётчик токенов после последнего оператора. Значение 1 - предыдущим токеном был оператор
	 */
	private int level_oper = Integer.MIN_VALUE;
	
	/**
	 * Счётчик токенов после последней закрывающей скобки
	 */
	private int level_func = Integer.MIN_VALUE;

	/**
	 * Позиция последней закрывающей скобки
	 */
	private int level_func_begin_formula = 0;
	
	/**
	 * Счётчик токенов после последней открывающей скобки
	 */
	private int level_bracket_open = 0;
	
	/**
	 * Конструктор
	 * 
	 * @param formula
	 * @param errors
	 */
	Formula(final String formula, final Map<String, Object> errors) {
		this.formula = formula;
		this.unprocessed = formula;
		this.errors = errors;
	}
	
	/**
	 * Получение токена из формулы
	 * 
	 * @return токен
	 * @throws ParseException
	 *             ошибка при разборе
	 */
	String getToken() throws ParseException {
		// Counters are bumped before every token, so a counter reset to 0 reads 1 on the next
		// token: 1 means the reset happened on the previous token. Starting from Integer.MIN_VALUE
		// keeps them far from 1 until the first reset.
		level_oper++;
		level_func++;
		level_bracket_open++;
		
		final int position_prevision = position;
		String token = getToken(unprocessed);
		if (token != null) {
			//Продвигаем формулу, для её дальнейшей разборки
			position += token.length();
			unprocessed = unprocessed.substring(position - position_prevision);
			
			// размер формулы до удаления пробелов
			int lengthBeforeStrip = unprocessed.length();
			// Уcтранение возможных пробелов в начале строки
			unprocessed = unprocessed.stripLeading();
			// Stripped leading spaces are reported but not added to position.
			if (lengthBeforeStrip != unprocessed.length()) {
				error(MESSAGE_SPACE_SEPARATOR, position_prevision - FORMULA_VISIBLE_LEFT_OFFSET);
			}
			
			// размер токена до удаления пробелов
			lengthBeforeStrip = token.length();
			// Single-character tokens are never stripped. Longer words may carry trailing spaces
			// because the word scan does not stop at a space.
			if (lengthBeforeStrip > 1) {
				token = token.stripTrailing();
				if (lengthBeforeStrip != token.length()) {
					error(MESSAGE_SPACE_SEPARATOR, position_prevision - FORMULA_VISIBLE_LEFT_OFFSET);
				}
			}
			
			return token;
		}
		// After the text runs out, one ")" is returned, then null on every later call.
		if (isReturnCloseBracket) {
			isReturnCloseBracket = false; // Нам нужно вернуть только 1 раз.
			
			// Очищаем остаток строки
			unprocessed = "";
			return ")";
		}
		return null;
	}
	
	/**
	 * Получение количества параметров у функции (-1 - нет открывающей скобки)
	 * 
	 * @param coreFunc
	 *            функция
	 * @return количество параметров
	 * @throws ParseException
	 *             ошибка при разборе
	 */
	int getParamCount(final CoreFunc coreFunc) throws ParseException {
		// Only looks ahead: unprocessed is not advanced, only arguments is set. Returns -1 when
		// the next character is not "(".
		if (unprocessed.length() == 0 || unprocessed.charAt(0) != '(') {
			return -1;
		}
		// Round brackets count only outside [] and {}, square only outside {}, curly only outside
		// []. Commas split arguments only at the call's own level. Quotes are not tracked.
		int curly = 0;
		int square = 0;
		int bracket = 1;
		int index = 1;
		int count = 0;
		int bracketEnd = -1;
		if (unprocessed.length() == index) {
			/* Скобки не закрыты */
			throw new ParseException(errors,
					String.format("Не парные скобки (%d)[%d]{%d}: %s%s", bracket, square, curly,
							coreFunc.toString(), unprocessed));
		}
		do {
			final char c = unprocessed.charAt(index++);
			switch (c) {
			case '(':
				 if (square == 0 && curly == 0) {
					bracket++;
				}
				break;
			case ')':
				if (square == 0 && curly == 0) {
					bracket--;
				}
				// Set on every ")", nested ones too. The loop stops right after the closing one,
				// so the last value is one past it.
				bracketEnd = index;
				break;
			case '[':
				if (curly == 0) {
					square++;
				}
				break;
			case ']':
				 if (curly == 0) {
					square--;
				 }
				break;
			case '{':
				 if (square == 0) {
					curly++;
				 }
				break;
			case '}':
				 if (square == 0) {
					curly--;
				 }
				break;
			case ',':
				if (bracket == 1 && square == 0 && curly == 0) {
					// One top-level comma means two arguments, so the first comma jumps to 2.
					// Example: "(a,b,c)" gives 3.
					if (count == 0) {
						count = 2;
					} else {
						count++;
					}
				}
				break;
			default:
				break;
			}
			// Reaching the end of the text with any counter non-zero is fatal. The message shows
			// all three counts.
			if (unprocessed.length() == index){
				/* Скобки не закрыты */
				if (bracket != 0 || square != 0 || curly != 0) {
					throw new ParseException(errors,
							String.format("Не парные скобки (%d)[%d]{%d}: %s%s", bracket, square, curly,
									coreFunc.toString(), unprocessed));
				}
				break;
			}
		} while (bracket != 0);
		// Example: "(a,b)+c" gives bracketEnd 5 and arguments "a,b".
		arguments = unprocessed.substring(1, bracketEnd - 1);
		if (count == 0) {
			// With no comma, a blank argument list counts as 0 parameters and anything else as 1.
			return arguments.isBlank() ? 0 : 1;
		}
		return count;
	}
	
	/**
	 * Указываем что встретился оператор, сбрасываем уровень
	 * 
	 * @param unary true - унарная операция, false обычная
	 * @throws ParseException ошибка
	 */
	void setOperator(final boolean unary) throws ParseException {
		// 1 means the previous token was also reported as an operator.
		if (level_oper == 1) {
			error("Два оператора подряд", position - 3);
		}
		// position 1 means the operator starts the formula. level_bracket_open 1 means it directly
		// follows an opening bracket. Either way there is no left operand.
		if (position == 1 || level_bracket_open == 1) {
			if (unary) {
				// Shows up to 20 characters on each side, clipped to the formula bounds.
				error("Унарная операция", formula.substring(Math.max(0,
					position - UNARY_OPERATION_OFFSET),
					Math.min(formula.length(), position + UNARY_OPERATION_OFFSET)));
			} else {
				error(MESSAGE_MISSING_OPERAND, position - 1);
			}
		}
		// Makes level_oper read 1 on the next token.
		level_oper = 0;
	}

	/**
	 * Сбрасываем уровень открывающей скобки {@link #level_bracket_open}
	 * 
	 */
	void setBracketOpen() {
		level_bracket_open = 0;
	}

	/**
	 * Сбрасываем уровень функции, для определения если уровень = 1. Есть операция но не указан операнд
	 * 
	 * @see #getUnprocessedVisible
	 * 
	 */
	void setBracketClose() {
		level_func = 0;
		// Offset of the ")" just read, when reported right after getToken returned it.
		level_func_begin_formula = position - 1;
		// An operator right before ")" leaves it without a right operand.
		if (level_oper == 1) {
			// Отсутствует operand
			error(MESSAGE_MISSING_OPERAND, level_func_begin_formula - 3);
		}
	}

	/**
	 * Проверка, что после закрывающей скобки указана операция
	 * 
	 */
	void checkFunction() {
		// 1 means the previous token was a closing bracket, with no operation between.
		if (level_func == 1) {
			// Отсутствует операция
			error("Отсутствует операция", level_func_begin_formula);
		}
	}
	
	/**
	 * Видимая часть формулы с указанной позиции
	 * 
	 * @param begin начало
	 * @return часть формулы не длиннее {@link #SUBFORMULA_VISIBLE_MAXIMUM_LENGTH} символов
	 */
	String getUnprocessedVisible(int begin) {
		// Negative starts, produced by the fixed left offsets near the formula start, are clamped
		// to 0.
		if (begin < 0) {
			begin = 0;
		}
		return formula.substring(begin, Math.min(begin + SUBFORMULA_VISIBLE_MAXIMUM_LENGTH, formula.length()));
	}

	
	/**
	 * Добавление сообщения в группу ошибок
	 * 
	 * @param group
	 *            имя групп ошибок
	 * @param message
	 *            сообщение об ошибке
	 */
	@SuppressWarnings("unchecked")
	void error(final String group, final String message) {
		// Group values are sets of messages. LinkedHashSet keeps first-seen order and drops
		// repeated messages.
		Set<String> set = (Set<String>) errors.get(group);
		if (set == null) {
			errors.put(group, set = new LinkedHashSet<>());
		}
		set.add(message);
	}

	/**
	 * Выделение первого токена из строки
	 * 
	 * @param text
	 *            строка
	 * @return токен или null, если обработана вся строка
	 * @throws ParseException
	 *             ошибка при распаковке
	 */
	private String getToken(final String text) throws ParseException {
		final int length = text.length();
		if (length > 0) {
			char ch = text.charAt(0);
			// TOKEN_LIST1 holds a backslash, not a slash. '/' is handled below because it may open
			// a comment.
			if (ArrayUtils.indexOf(TOKEN_LIST1, ch) >= 0) {
				return String.valueOf(ch);
			}
			switch (ch) {
			// A lone '!' falls through to the word scan below.
			case '!':
				if (length > 1 && text.charAt(1) == '=') {
					return "!=";
				}
				break;
			case '\'':
				// No escape handling: the literal ends at the next quote. Example: "'ab'+1" gives
				// "'ab'".
				final int pos = text.indexOf('\'', 1);
				if (pos > 0) {
					return text.substring(0, pos + 1);
				}
				throw new ParseException(errors, "Отсутствует парная '");
			case '/':
				if (length > 1 && text.charAt(1) == '*') {
					final int pos1 = text.indexOf("*/", 2);
					if (pos1 > 0) {
						// A comment that ends the text yields null.
						position += pos1 + 2;
						return length > pos1 + 2 ? getToken(text.substring(pos1 + 2)) : null;
					} else {
						throw new ParseException(errors, "Отсутствует */");
					}
				}
				return "/";
			case '<':
				if (length > 1) {
					switch (text.charAt(1)) {
						case '=':
							return "<=";
						case '>':
							return "<>";
					}
				}
				return "<";
			case '>':
				return length > 1 && text.charAt(1) == '=' ? ">=" : ">";
			case '|':
				return length > 1 && text.charAt(1) == '|' ? "||" : "|";
			case '[':
				// Returns through the matching ']'. Example: "[a[1]]x" gives "[a[1]]".
				int square = 0;
				for (int i = 1; i < text.length(); i++) {
					switch (text.charAt(i)) {
					case '[':
						square++;
						break;
					case ']':
						if (square == 0) {
							return text.substring(0, i + 1);
						}
						square--;
						break;
					}
				}
				throw new ParseException(errors, "Отсутствует ]");
			case '{':
				int curly = 0;
				for (int i = 1; i < length; i++)
					switch (text.charAt(i)) {
					case '{':
						curly++;
						break;
					case '}':
						if (curly == 0) {
							return text.substring(0, i + 1);
						}
						curly--;
						break;
					}
				throw new ParseException(errors, MISSING_CURLY_CLOSING_BRACKET);
			}
			int pos = 1;
			// Words run to the next TOKEN_LIST2 character. Spaces and '[' do not end them, so "ab
			// c+1" gives "ab c".
			while (pos < length && ArrayUtils.indexOf(TOKEN_LIST2, text.charAt(pos)) < 0) {
				pos++;
			}
			return pos == 1 ? String.valueOf(ch) : text.substring(0, pos);
		}
		return null;
	}

	/**
	 * @param group
	 *            группа
	 * @param begin
	 *            начало
	 * @see #error(String, String)
	 * @see #getUnprocessedVisible(int)
	 */
	private void error(final String group, final int begin) {
		error(group, getUnprocessedVisible(Math.max(begin, 0)));
	}

	String getFormula() {
		return formula;
	}

	String getUnprocessed() {
		return unprocessed;
	}

	String getArguments() {
		return arguments;
	}

	int getPosition() {
		return position;
	}

}
