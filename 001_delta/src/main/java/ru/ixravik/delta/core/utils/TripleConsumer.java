/*
 * Functional interface for an action that takes three arguments and returns nothing, usable as a
 * lambda target.
 */
package ru.ixravik.delta.core.utils;

@FunctionalInterface
public interface TripleConsumer<T1, T2, T3> {
  
  void accept(T1 t, T2 v, T3 k);
  
}
