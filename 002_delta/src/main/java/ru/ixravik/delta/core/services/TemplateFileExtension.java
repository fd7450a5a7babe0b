/*
 * Six file extensions as enum constants, lowercase and without dots.
 */
package ru.ixravik.delta.core.services;

public enum TemplateFileExtension {
    /**
     * name() returns each extension exactly as written here.
     */
    xml, zip, xls, xlsx, delta, txt;

}
