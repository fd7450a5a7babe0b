/*
 * Lists the states a classifier file can be in while it is handled.
 */
package ru.ixravik.delta.psd.nsi.enums;

public enum NsiCoFileStatus {
	NONE, LOADED, MOVED, WARN, ERROR
}
