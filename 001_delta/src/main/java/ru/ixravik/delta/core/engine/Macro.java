package ru.ixravik.delta.core.engine;

import com.google.common.base.Supplier;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.ixravik.delta.core.MainLogic;

/**
 * Макросы
 * <p>
 * Макросы %strcode, %key_r, %strbik и параметры comp_. Значения макросов передаются через Supplier
 * </p>
 * 
 * 
 */
class Macro {

	/**
	 * Множество компонент параметров
	 * 
	 */
	Set<ElementParameterComp> compSet;

	/**
	 * Значение макроса %strcode
	 */
	String strcode;

	/**
	 * Функция получения значения макроса %strcode
	 */
	Supplier<String> strcodeSupplier;

	/**
	 * Значение макроса %key_r
	 */
	String keyr;

	/**
	 * Функция получения значения макроса %key_r
	 */
	Supplier<String> keyrSupplier;

	/**
	 * Значение макроса %strbik
	 */
	String strbik;

	/**
	 * Функция получения значения макроса %strbik
	 */
	Supplier<String> strbikSupplier;

	/**
	 * Создание элемента
	 * 
	 * @param param
	 *            код параметра
	 * @return элемент
	 */
	Element create(String param) {
		// Each comp_ name maps to one shared ElementParameterComp, so every use of that name
		// receives the same value from setComp. Example: "comp_abc" yields name "abc".
		if (param.startsWith("comp_")) {
			final String name = param.substring(5);
			if (compSet == null) {
				compSet = new HashSet<ElementParameterComp>();
			} else {
				for (ElementParameterComp ecomp : compSet) {
					if (name.equals(ecomp.getName())) {
						return ecomp;
					}
				}
			}
			ElementParameterComp e = new ElementParameterComp(name);
			compSet.add(e);
			return e;
		}
		final String lower = param.toLowerCase();
		// Macro names are detected case-insensitively.
		final boolean useStrcode = lower.contains("%strcode");
		if (useStrcode) {
			param = MainLogic.f_ldv_replace(param, "%strcode", "%strcode", -1);
			if (strcodeSupplier == null) {
				// One supplier per macro is shared by all elements. It reads the field at call
				// time, so setMacro updates every element built so far.
				strcodeSupplier = new Supplier<String>() {

					@Override
					public String get() {
						return strcode;
					}
				};
			}
		}
		final boolean useKeyr = lower.contains("%key_r");
		if (useKeyr) {
			param = MainLogic.f_ldv_replace(param, "%key_r", "%key_r", -1);
			if (keyrSupplier == null) {
				keyrSupplier = new Supplier<String>() {

					@Override
					public String get() {
						return keyr;
					}
				};
			}
		}
		final boolean useStrbik = lower.contains("%strbik");
		if (useStrbik) {
			param = MainLogic.f_ldv_replace(param, "%strbik", "%strbik", -1);
			if (strbikSupplier == null) {
				strbikSupplier = new Supplier<String>() {

					@Override
					public String get() {
						return strbik;
					}
				};
			}
		}
		// An element gets a supplier only for the macros its own text uses.
		return new ElementParameter(param, useStrcode ? strcodeSupplier : null, useKeyr ? keyrSupplier : null,
				useStrbik ? strbikSupplier : null);
	}

	/**
	 * Установка значений макросов из данных
	 * 
	 * @param rsMacro данные макроса
	 */
    void setMacro(Map<String, String> rsMacro) {
        // Only macros used by some element are copied. A key absent from rsMacro sets the value to
        // null.
        if (strcodeSupplier != null) {
            strcode = rsMacro.get("strcode");
        }
        if (keyrSupplier != null) {
            keyr = rsMacro.get("key_r");
        }
        if (strbikSupplier != null) {
            strbik = rsMacro.get("strbik");
        }
    }

    /**
	 * Установка данных после обновления параметров из результата
	 * 
	 * @param compMap результат запроса
	 */
    void setComp(Map<String, String> compMap) {
        if (compSet != null) {
            for (ElementParameterComp e : compSet) {
                // Names missing from compMap get "" rather than null.
                e.setValue(compMap.getOrDefault(e.getName(), ""));
            }
        }
	}

	/**
	 * Установка данных после обновления параметров из результата
	 * 
	 * @param compMap результат запроса
	 * @param strcode значение для компоненты strcode
	 * @param keyr значение для компоненты key_r
	 */
    void setComp(Map<String, String> compMap, String strcode, String keyr) {
        if (compSet != null) {
            for (ElementParameterComp e : compSet) {
                String name = e.getName();
                // strcode and key_r come from the arguments, not from compMap.
                if (name.equals("strcode")) {
                    e.setValue(strcode);
                } else if (name.equals("key_r")) {
                    e.setValue(keyr);
                } else {
                    e.setValue(compMap.getOrDefault(name, ""));
                }
            }
        }
    }
}
