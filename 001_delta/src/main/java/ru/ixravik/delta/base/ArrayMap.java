/*
 * Implements a Map over one flat Object array. put either overwrites the value of a key it finds
 * or appends a new pair, doubling the array when it is full. remove and the entry iterator both go
 * through removeAt, which shifts later pairs left so no gaps remain. Entries handed out by the
 * iterator read and write the array by position rather than holding copies.
 */
package ru.ixravik.delta.base;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * Компактная Map на одном массиве: ключи и значения лежат парами, поиск перебором.
 * Подходит для небольшого числа колонок строки, порядок - порядок добавления.
 *
 * @param <K> - тип ключа
 * @param <V> - тип значения
 */
public class ArrayMap<K, V> extends AbstractMap<K, V> {

	/**
	 * Each key sits at an even index with its value at the next index. Slots from size * 2 onward
	 * are kept null.
	 */
	private Object[] m;
	private int size = 0;

	public ArrayMap(final int initialCapacity) {
		// The capacity is raised to at least one pair so the array is never empty; doubling a
		// zero-length array in put would leave it at length zero.
		m = new Object[Math.max(initialCapacity, 1) * 2];
	}

	/**
	 * Returns the even index of the key, or -1. Objects.equals lets null act as a key, and only
	 * the first size pairs are scanned.
	 */
	private int indexOf(final Object key) {
		for (int i = 0; i < size * 2; i += 2)
			if (Objects.equals(m[i], key))
				return i;
		return -1;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean containsKey(Object key) {
		return indexOf(key) >= 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		int index = indexOf(key);
		return index >= 0 ? (V) m[index + 1] : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V put(K key, V value) {
		int index = indexOf(key);
		if (index >= 0) {
			V old = (V) m[index + 1];
			m[index + 1] = value;
			return old;
		}
		// A map created with capacity 2 starts with 4 slots and grows to 8 on its third new key.
		if (size * 2 == m.length)
			m = Arrays.copyOf(m, m.length * 2);
		m[size * 2] = key;
		m[size * 2 + 1] = value;
		size++;
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object key) {
		int index = indexOf(key);
		if (index < 0)
			return null;
		V old = (V) m[index + 1];
		removeAt(index);
		return old;
	}

	private void removeAt(final int index) {
		// Removing the first of three pairs (index 0) copies 3 * 2 - 0 - 2 = 4 slots down by two.
		// The freed last pair is then nulled below.
		System.arraycopy(m, index + 2, m, index, size * 2 - index - 2);
		size--;
		m[size * 2] = null;
		m[size * 2 + 1] = null;
	}

	@Override
	public void clear() {
		Arrays.fill(m, 0, size * 2, null);
		size = 0;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				return new Iterator<Map.Entry<K, V>>() {
					private int next = 0;
					private int last = -1;

					@Override
					public boolean hasNext() {
						return next < size * 2;
					}

					@Override
					public Map.Entry<K, V> next() {
						if (!hasNext())
							throw new NoSuchElementException();
						last = next;
						next += 2;
						return new Entry(last);
					}

					@Override
					public void remove() {
						if (last < 0)
							throw new IllegalStateException();
						removeAt(last);
						// Stepping back to the removed index makes the pair that was shifted into
						// that slot the next one returned.
						next = last;
						last = -1;
					}
				};
			}

			@Override
			public int size() {
				return size;
			}
		};
	}

	/**
	 * Holds an array position rather than a key, so getValue and setValue act on whatever pair
	 * currently occupies that index.
	 */
	private class Entry implements Map.Entry<K, V> {
		private final int index;

		private Entry(final int index) {
			this.index = index;
		}

		@SuppressWarnings("unchecked")
		@Override
		public K getKey() {
			return (K) m[index];
		}

		@SuppressWarnings("unchecked")
		@Override
		public V getValue() {
			return (V) m[index + 1];
		}

		@Override
		public V setValue(V value) {
			V old = getValue();
			m[index + 1] = value;
			return old;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry))
				return false;
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			return Objects.equals(getKey(), e.getKey()) && Objects.equals(getValue(), e.getValue());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
		}
	}
}
