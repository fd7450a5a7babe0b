/*
 * Mutable holder of two values, with Lombok getters, setters and an all-argument constructor.
 */
package ru.ixravik.delta.core.data;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Изменяемая пара значений
 */
@Getter
@Setter
@AllArgsConstructor
public class Pair<T1, T2> {
	private T1 t1;
	private T2 t2;
}
