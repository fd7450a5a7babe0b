/*
 * Names of environment checks, one for each check flag ConfigProperties exposes.
 */
package ru.ixravik.delta.common.enums;

public enum EnvComp {

    CHECKLOCALE, CHECKRAM, CHECKJRE, CHECKNOFILE, CHECKDB

}
