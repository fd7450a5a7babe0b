/*
 * Empty marker interface with no methods for implementers to provide.
 */
package ru.ixravik.delta.foiv.common.service;

public interface EventLogger {
}
