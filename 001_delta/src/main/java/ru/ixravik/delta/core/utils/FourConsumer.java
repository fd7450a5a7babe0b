/*
 * Callback shape that takes four values, each of its own type, and returns nothing.
 */
package ru.ixravik.delta.core.utils;

@FunctionalInterface
public interface FourConsumer<T1, T2, T3, T4> {
    /**
     * Arguments arrive in the order of the type parameters.
     */
    void accept(T1 first, T2 second, T3 third, T4 fourth);
}
