/*
 * Read-only Map view that adds two fixed entries, "strcode" and "key_r", to a wrapped column map.
 * Lombok generates a constructor taking keyr, strcode and colMap that rejects null for each. Reads
 * consult colMap first and fall back to the two fixed values. Every mutator, and setValue on a
 * fixed entry, throws IllegalArgumentException.
 */
package ru.ixravik.delta.core.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class MapSK implements Map<String, String> {
	private static final String UNSUPPORTED = "Unsupported";
	private static final String STRCODE = "strcode";
	private static final String KEYR = "key_r";
	@NonNull
	@Getter
	private final String keyr;
	@NonNull
	@Getter
	private final String strcode;
	@NonNull
	@Getter
	private final Map<String, String> colMap;

	@Override
	public int size() {
		// Always adds both fixed keys, even if colMap already holds them: colMap {strcode=x} gives
		// size 3 while keySet has 2 members.
		return colMap.size() + 2;
	}

	@Override
	public boolean isEmpty() {
		// Never empty, because the two fixed entries are always present.
		return false;
	}

	@Override
	public boolean containsKey(Object key) {
		return colMap.containsKey(key) || STRCODE.equals(key) || KEYR.equals(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return colMap.containsValue(value) || strcode.equals(value) || keyr.equals(value);
	}

	@Override
	public String get(Object key) {
		String result = colMap.get(key); 
		// A colMap value wins over a fixed one. With colMap {key_r=A} and keyr B, get("key_r")
		// returns A; B comes back only when colMap has no mapping or maps the key to null.
		if (result == null) {
			if (STRCODE.equals(key))
				return strcode;
			if (KEYR.equals(key))
				return keyr;
		}
		return result;
	}

	@Override
	public String put(String key, String value) {
		throw new IllegalArgumentException(UNSUPPORTED);
	}

	@Override
	public String remove(Object key) {
		throw new IllegalArgumentException(UNSUPPORTED);
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		throw new IllegalArgumentException(UNSUPPORTED);
	}

	@Override
	public void clear() {
		throw new IllegalArgumentException(UNSUPPORTED);
	}

	@Override
	public Set<String> keySet() {
		Set<String> result = new HashSet<>();
		result.add(STRCODE);
		result.add(KEYR);
		result.addAll(colMap.keySet());
		return Collections.unmodifiableSet(result);
	}

	@Override
	public Collection<String> values() {
		// Collected in a HashSet, so equal values collapse: if strcode and keyr are both "1", only
		// one "1" is returned.
		Collection<String> result = new HashSet<>();
		result.add(strcode);
		result.add(keyr);
		result.addAll(colMap.values());
		return Collections.unmodifiableCollection(result);
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet() {
		Set<Map.Entry<String, String>> result = new HashSet<>();
		result.add(new EntryX(STRCODE, strcode));
		result.add(new EntryX(KEYR, keyr));
		result.addAll(colMap.entrySet());
		return Collections.unmodifiableSet(result);
	}

	/**
	 * EntryX does not override equals or hashCode, so instances compare by identity.
	 */
	private class EntryX implements Map.Entry<String, String> {

		private final String key;
		private final String value;
		@Override
		public String getKey() {
			return key;
		}
		@Override
		public String getValue() {
			return value;
		}
		@Override
		public String setValue(String value) {
			throw new IllegalArgumentException(UNSUPPORTED);
		}
		
		private EntryX(final String key, final String value) {
			this.key = key;
			this.value = value;
		}
	}
}
