/*
 * Groups name/value pairs by node key, storing each pair under node plus delimiter plus name; get
 * merges the pairs of every stored node key that is a prefix of the requested one.
 */
package ru.ixravik.delta.core.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class MapEl {

	private final Map<String, Map<String, String>> storage = new HashMap<>();
	private final char NODENAME_DELIMER;

	@Override
	public String toString() {
		return storage.toString();
	}

	void put(String node, String name, String value) {
		Map<String, String> map = storage.get(node);
		if (map == null) {
			storage.put(node, map = new HashMap<>());
		}
		map.put(node + NODENAME_DELIMER + name, value);
	}

	Map<String, String> get(String node) {

		Map<String, String> map = null;
		for (String key : storage.keySet()) {
			// With delimiter '/', get("a/b") also merges pairs put under "a" (and "ab" would match
			// too); the result is a fresh map, or an immutable empty map when nothing matches.
			if (node.startsWith(key)) {
				if (map == null) {
					map = new HashMap<>();
				}
				map.putAll(storage.get(key));
			}
		}
		return map != null ? map : Collections.emptyMap();
	}

	void remove(String node) {
		storage.remove(node);
	}

	MapEl(final char NODENAME_DELIMER) {
		this.NODENAME_DELIMER = NODENAME_DELIMER;
	}
}
