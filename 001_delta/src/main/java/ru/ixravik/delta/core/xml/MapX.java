/*
 * Wraps an insertion-ordered string map, pushes every put key onto a stack and counts puts since
 * the last stepIt. stepIt saves that count on a second stack and zeroes it; freeStep pops a saved
 * count, removes that many of the most recently pushed keys and zeroes the count. Removal, bulk
 * put, clear, keySet and values throw.
 */
package ru.ixravik.delta.core.xml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

class MapX implements Map<String,String> {

	private Map<String,String> data = new LinkedHashMap<>();
	private Stack<String> name = new Stack<>();
	private Stack<Integer> step = new Stack<>();
	private int length = 0;

	@Override
	public String toString() {
		var sum = 0;
		for (Integer value : step) sum += value;
		String lastNodeName;
		if (name.size() != 0) {
			lastNodeName = name.peek();
			int pos = lastNodeName.lastIndexOf('\\');
			if (pos != -1) lastNodeName = lastNodeName.substring(0, pos);
		}
		else lastNodeName = "";
		// Prints Ok only when key-stack size, map size and the sum of saved counts match, ignoring
		// the current unsaved count; last is the top key cut before its final backslash.
		return String.format("%s: name=%d; map=%d; step=%d; last=%s",
			((name.size() == data.size() && name.size() == sum) ? "Ok" : "Err"),
			name.size(), data.size(), sum, lastNodeName);
	}

	@Override
	public int size() {
		return data.size();
	}

	@Override
	public boolean isEmpty() {
		return data.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return data.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return data.containsValue(value);
	}

	@Override
	public String get(Object key) {
		return data.get(key);
	}

	@Override
	public String put(String key, String value) {
		length++;
		// The key is pushed even when it replaces an existing entry, so the key stack can outgrow
		// the map.
		return data.put(name.push(key), value);
	}

	@Override
	public String remove(Object key) {
		throw new RuntimeException("Map readonly");
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		throw new RuntimeException("Map readonly");
	}

	@Override
	public void clear() {
		throw new RuntimeException("Map readonly");
	}

	@Override
	public Set<String> keySet() {
		throw new RuntimeException("Map readonly");
	}

	@Override
	public Collection<String> values() {
		throw new RuntimeException("Map readonly");
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet() {
		return data.entrySet();
	}

	public void stepIt() {
		step.push(length);
		length = 0;
	}
	public void freeStep() {
		length = step.pop();
		while (length-- != 0) {
			data.remove(name.pop());
		}
		length = 0;
	}
}
