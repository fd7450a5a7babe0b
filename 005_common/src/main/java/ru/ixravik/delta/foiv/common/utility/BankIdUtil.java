package ru.ixravik.delta.foiv.common.utility;

import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;

/**
 * Работа с идентификатором банка (BankId):
 * <pre>
 * {@code
 *   String bankid
 *   try {
 *     bankid = BankIdUtil.strIdFromNums(regnum, depnum);
 *   } catch(BankIdCheckException e) {
 *     // problem with args
 *   }
 * }
 * </pre>
 */

public class BankIdUtil {

	private BankIdUtil() {
	}

	/**
	 * Проверка строкового формата
	 * {@code ^\d{4}/\d{4}$}
	 * @param strId Строковый идентификатор банка
	 * @throws BankIdCheckException Ошибка контроля
	 */
	public static void checkStrId(String strId) throws BankIdCheckException {
		if (strId==null) {
			throw new BankIdCheckException("Идентификатор филиала не задан");
		} else if (strId.isBlank()) {
			throw new BankIdCheckException("Идентификатор филиала не задан (пустой)");
		} else if (strId.length() == 9 && strId.matches("^\\d{4}/\\d{4}$")) {
			return;
		} else {
			throw new BankIdCheckException("Некорректный идентификатор филиала '"+strId+"'");
		}
	}

	/**
	 * Проверка формата 
	 * {@code
	 * if (intId > 100000000 && intId <= 199999999) 
	 * }
	 * @param intId BankId
	 * @throws BankIdCheckException Ошибкоконтроля
	 */
	public static void checkIntId(int intId) throws BankIdCheckException {
		// The lower bound is exclusive, so 100000000, the value for 0000/0000, does not pass. The
		// upper bound 199999999 is the value for 9999/9999.
		if (intId > 100000000 && intId <= 199999999) {
			return;
		} else {
			throw new BankIdCheckException("Некорректный идентификатор филиала "+intId);
		}		
	}

	/**
	 * Проверка корректности присутствует
	 * @param regnum Регистрационный номер
	 * @param depnum Номер филиала
	 * @throws BankIdCheckException Ошибкоконтроля
	 */
	public static void checkRegDepNum(int regnum, int depnum) throws BankIdCheckException {
		if (regnum < 0 || regnum > 9999) {
			throw new BankIdCheckException("Некорректный регистрационный номер организации "+regnum);
		}
		if (depnum < 0 || depnum > 9999) {
			throw new BankIdCheckException("Некорректный номер филиала организации "+depnum);
		}
	}

	/**
	 * Создаёт {@link #strIdFromNums(int, int)}
	 */
	public static String strIdFromNums(int regnum, int depnum) throws BankIdCheckException {
		checkRegDepNum(regnum, depnum);
		// %04d pads to four digits, so regnum 12 and depnum 3 give "0012/0003".
		return String.format("%04d/%04d", regnum, depnum);		
	}

	/**
	 * Создаёт {@link #intIdFromNums(int, int)}
	 */
	public static int intIdFromNums(int regnum, int depnum) throws BankIdCheckException {
		checkRegDepNum(regnum, depnum);
		// Example: regnum 1481 and depnum 2 give 100000000 + 14810000 + 2 = 114810002. The leading
		// 1 keeps the id at nine digits.
		return 100_000_000 + regnum * 10000 + depnum;
	}

	/**
	 * Выделяет {@link #regnumFromStrId(String)}
	 */
	public static String regnumFromStrId(String strId) throws BankIdCheckException {
		checkStrId(strId);
		// Leading zeros are kept, so "0012/0003" gives "0012".
		return strId.substring(0, 4);
	}

	/**
	 * Выделяет {@link #regnumFromIntId(int)}
	 */
	public static int regnumFromIntId(int intId) throws BankIdCheckException {
		checkIntId(intId);
		// For 114810002, dividing by 10000 gives 11481, and % 10000 drops the leading 1 to leave
		// 1481.
		return intId/10000 % 10000;
	}

	/**
	 * Выделяет {@link #depnumFromStrId(String)}
	 */
	public static String depnumFromStrId(String strId) throws BankIdCheckException {
		checkStrId(strId);
		// This takes the characters after the slash at index 4.
		return strId.substring(5);		
	}

	/**
	 * Выделяет {@link #depnumFromIntId(int)}
	 */
	public static int depnumFromIntId(int intId) throws BankIdCheckException {
		checkIntId(intId);
		// For 114810002, % 10000 gives 2.
		return intId % 10000;		
	}

	/**
	 * @see #intIdFromNums(int, int)
	 */
	public static int intIdFromStrId(String strId) throws BankIdCheckException {
		checkStrId(strId);
		// parseInt drops leading zeros, so "0002" becomes 2. checkStrId has already ensured ASCII
		// digits, so parsing cannot fail here.
		return intIdFromNums(
			Integer.parseInt(regnumFromStrId(strId)), 
			Integer.parseInt(depnumFromStrId(strId)));
	}

	/**
	 * @see #strIdFromNums(int, int)
	 */
	public static String strIdFromIntId(int intId) throws BankIdCheckException {
		checkIntId(intId);
		return strIdFromNums(regnumFromIntId(intId), depnumFromIntId(intId));
	}

}
