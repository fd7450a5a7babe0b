/*
 * Value types for classifier status entries, each tied to a one-letter code that getType returns.
 */
package ru.ixravik.delta.psd.nsi.enums;

public enum NsiCoStatusT {
	BOOL("B"), INT("N"), DT("T"), STR("S");

	final String type;

	NsiCoStatusT(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
