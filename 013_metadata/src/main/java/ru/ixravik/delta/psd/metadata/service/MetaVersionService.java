package ru.ixravik.delta.psd.metadata.service;

public class MetaVersionService {

	/**
	 * Проверка включаемой версии на соответствие системной
	 * 
	 * @param verCurrent - включаемая версия
	 * @param verPrevious - установленная версия
	 * @return - признак успешности проверки: true - проверка пройдена, данные из файла можно включать в БД!
	 */
	public static boolean check2Version(String verCurrent, String verPrevious) {
		try {
			int res = compare2Version(verCurrent, verPrevious);
			if(res < 0) {
				return false;
			} else {
			    return true;
			}

		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * Сравнение включаемой версии с предыдущей версией метаданных 
	 * 
	 * @param verCurrent - включаемая версия
	 * @param verPrevious - установленная версия
	 * @return - разница между версиями. 
	 *              -   0 - включаемая версия и установленная равны.
	 *              - > 0 - включаемая версия больше установленной.
	 *              - < 0 - включаемая версия меньше установленной. 
	 */
	public static int compare2Version(String verCurrent, String verPrevious) {

		if(null == verCurrent) {
		    verCurrent = "0";
		}
		if(null == verPrevious) {
			verPrevious = "0";
		}
		
		String[] cur = verCurrent.split("\\.");
		String[] prev = verPrevious.split("\\.");
		int current = 0;
		int previous = 0;

		int maxLength = cur.length;
		if (maxLength < prev.length) {
		    maxLength = prev.length;
		}

	    for(int i = 0; i < maxLength; i++ ) {

			try {
				if(i < prev.length)
				    previous = Integer.parseInt(getDigitsBeforeSymbol(prev[i]));
				else
					previous = 0;
			}
			catch(NumberFormatException e) {
				previous = 0;
			}
			try {
				if(i < cur.length)
				    current = Integer.parseInt(getDigitsBeforeSymbol(cur[i]));
				else
					current = 0;
			}
			catch(NumberFormatException e) {
				current = 0;
			}
			if(current != previous)	
			    return current - previous;
		}
		return current - previous;

	}

	/**
	 * Обработка различных вариантов нумерации версий. Строка глобальной версии метаданных может быть
	 * вида: "3.120.7.3.PIf120_R045". В этой строке версионные числа разделяется точками!!
	 * Возможны также варианты "3.12 РПД-1" или "3.12.13 Конф-ция" 
	 * 
	 * @param verMetadata - Версия метаданных, считанная из файла метаданных
	 * @param verActual - Будущая версия метаданных, которая может быть задана в инструкции внесения изменений
	 * @param verPrevious - Установленная версия метаданных, которая уже внесена в БД
	 * @return - признак наличия изменений: true - изменения есть, false - изменени нет
	 */
	public static boolean compare3Version(String verMetadata, String verActual, String verPrevious) {

		// Если в файле не было версии, подгружаем актуальную
		if(null == verMetadata || verMetadata.length() == 0) {
			return (0 != compare2Version(verActual, verPrevious));
		}
		else {
			// Если включаемая версия равна актуальной, изменений нет
			if(0 == compare2Version(verActual, verMetadata)) {
				return false;
			}
			return (0 != compare2Version(verActual, verPrevious));

		}

	}

	/**
	 * Обработка различных вариантов нумерации версий. Строка глобальной версии метаданных может быть
	 * вида: "3.120.7.3.PIf120_R045". 
	 * 
	 * @param inputString строка для обработки 
	 * @return подстрока до первого нецифрового символа
	 */
	public static String getDigitsBeforeSymbol(String inputString) {
		
		String ret = "0";

		// Входная строка = конкретная версия метаданных (Если была задана, то неважно чем она закончилась)
		if(null != inputString && !inputString.isEmpty()) {

			for(int k = 0; k < inputString.length(); k++) {

				if(! Character.isDigit(inputString.charAt(k))) { 
					// Нулевой симол не цифра?
					if(k == 0) {
					    return "0";
					}
					// Встретилась буковка? Тогда возвращаем цифры до неё
					else {
					    return inputString.substring(0, k);
					}
				}
			}
			return inputString;
		}
		return ret;
	}

}
