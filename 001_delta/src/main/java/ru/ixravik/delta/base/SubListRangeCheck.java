/*
 * Validates sublist bounds: a negative start or an end past size throws IndexOutOfBoundsException,
 * and a start after the end throws IllegalArgumentException. Equal indices pass as an empty range.
 */
package ru.ixravik.delta.base;

/**
 * Проверка границ подсписка, как у java.util.AbstractList.subList
 */
public class SubListRangeCheck {

	public static void subListRangeCheck(final int fromIndex, final int toIndex, final int size) {
		if (fromIndex < 0)
			throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
		if (toIndex > size)
			throw new IndexOutOfBoundsException("toIndex = " + toIndex);
		if (fromIndex > toIndex)
			throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
	}
}
