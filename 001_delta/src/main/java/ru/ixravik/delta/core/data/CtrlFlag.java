/*
 * Four flags; UNKNOWN is declared first and so has ordinal 0.
 */
package ru.ixravik.delta.core.data;

public enum CtrlFlag {
	UNKNOWN,
	CONTROL,
	CALCULATE,
	EXCEL
}
