/*
 * Adds a final third value to Pair, so only the first two can change through setters.
 */
package ru.ixravik.delta.core.data;

import lombok.Getter;

/**
 * Пара значений с третьим значением
 */
@Getter
public class Triple<T1, T2, T3> extends Pair<T1, T2> {
	private final T3 t3;

	public Triple(final T1 t1, final T2 t2, final T3 t3) {
		super(t1, t2);
		this.t3 = t3;
	}
}
