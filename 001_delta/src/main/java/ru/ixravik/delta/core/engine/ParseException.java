package ru.ixravik.delta.core.engine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * Исключение разбора формулы с коллекцией ошибок
 * 
 */
public class ParseException extends Exception {

	/**
	 * Коллекция ошибок, возникших в ядре
	 * 
	 */
	private final Map<String, Object> errors;

	/**
	 * Ошибка в ядре
	 * 
	 * @param errors
	 *            объекты ошибок
	 * @param message
	 *            сообщение о ошибке
	 */
	ParseException(final Map<String, Object> errors, final String message) {
		// errors is the map the parser fills, so the exception carries its group entries too.
		this(errors);
		add(message);
	}

	/**
	 * Получение сообщений об ошибках
	 * 
	 * @return errors
	 */
	@Override
	public String getMessage() {
		return getMessage(errors);
	}

	void add(final String message) {
		// The message becomes a key with a null value. An existing key is left as is, so a message
		// equal to a group name keeps that group's set.
		if (!errors.containsKey(message)) {
			errors.put(message, null);
		}
	}

	/**
	 * Преобразование данных Map с ошибками в строки Json
	 * 
	 * @param om
	 *            преобразователь
	 * @param errors
	 *            map для преобразования в строку JSON
	 * @return строка JSON
	 */
	static String getMessage(final ObjectMapper om, final Map<String, Object> errors) {
		// Serializes the whole map. On failure, Jackson's error text is returned instead of JSON.
		try {
			return om.writeValueAsString(errors);
		} catch (JsonProcessingException e) {
			return e.getMessage();
		}
	}

	/**
	 * Преобразование данных Map с ошибками в строки Json
	 * 
	 * @param errors
	 *            map для преобразования в строку JSON
	 * @return строка JSON
	 * @see #getMessage(ObjectMapper, Map)
	 */
	static String getMessage(final Map<String, Object> errors) {
		return getMessage(new ObjectMapper(), errors);
	}

	/**
	 * Ошибка в ядре
	 * 
	 * @param errors
	 *            объект ошибок
	 *
	 */
	ParseException(final Map<String, Object> errors) {
		super();
		this.errors = errors;
	}

}
