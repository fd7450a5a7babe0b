/*
 * Computes a string code from a formula against column values. The constructor sets up a private
 * MainLogic for one bik, date and form code, initialize parses the formula once, and calculate
 * evaluates the parsed elements for each column map given, so initialize must come before
 * calculate.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.ixravik.delta.base.AtomicInteger;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.Element;

// импл по сути раскрытие огромного фасада MainLogic
class StrCodeImpl implements StrCode {

	/**
	 * Random prefix shared by all instances; the counter makes each id distinct under it.
	 */
	private static final  String prefix = UUID.randomUUID().toString();
	private static final AtomicInteger id = new AtomicInteger.MultiThread();
	private final MainLogic instance = new MainLogic(getUniqueId());
	private List<Element> elements;

	StrCodeImpl(String code, String date, String bik) {
		instance.init(bik, date, false);
		instance.setVar(MainLogic.getCURRENT_CODE(), code);
	}

	@Override
	public void initialize(String frm) {
		// A null or blank formula is rejected before parsing.
		if (frm == null || frm.isBlank()) {
			throw new InvalidParameterException("Формула для вычисления обязательна");
		}
		elements = CoreFactory.parse(frm, StrCodeImpl.class.getSimpleName());
	}

	@Override
	public String calculate(Map<String, String> colMap) {
		if (elements == null) {
			throw new InvalidParameterException("Необходима инициализация экземпляра функцией initialize");
		}
		// Each call evaluates the same parsed elements; only colMap changes between calls.
		return instance.StrCode(elements, colMap);

	}

	private static String getUniqueId() {
		return prefix + File.separator + String.valueOf(id.incrementAndGet());
	}
}
