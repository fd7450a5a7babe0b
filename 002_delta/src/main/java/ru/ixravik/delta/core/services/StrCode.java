/*
 * Contract: initialize with a registration number, then calculate a string from a map.
 */
package ru.ixravik.delta.core.services;

import java.util.Map;

public interface StrCode {
	void initialize(String regNumber);
	String calculate(Map<String, String> defaultStrCodeMap);
}
