/*
 * Four template kinds that CoreService.getFileNameTemplate takes to choose a file-name pattern.
 */
package ru.ixravik.delta.core.services;

public enum TemplateFileName {
	XML,PRINT, DELTA,CONTROL
}
