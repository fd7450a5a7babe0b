/*
 * Estimates how much memory a map with string keys takes, counting each value through its text and
 * following nested maps recursively. The fixed object sizes depend on the JVM word size.
 */
package ru.ixravik.delta.base;

import java.util.HashMap;
import java.util.Map;

import ru.ixravik.delta.core.StoreDataModel;

public class Statistic {
	public static final long BYTE_SIZE = "32".equals(System.getProperty("sun.arch.data.model")) ? 4 : 8;
	/**
	 * With 8-byte words this is 16+24+8 = 48 bytes, and with 4-byte words it is 8+12+4 = 24.
	 */
	private static final long STRING_SIZE = multiple(
			2 * Statistic.BYTE_SIZE 				// header
			+ 3 * Statistic.BYTE_SIZE 				// char[value], int[hash], boolean[hashIsZero]
			+ Statistic.BYTE_SIZE					// padding
			);
	private static final long MAP_SIZE = multiple(
			2 * Statistic.BYTE_SIZE				// header
			+ 6 * Statistic.BYTE_SIZE 			// 6 ссылок на объекты
			+ 4 * Statistic.BYTE_SIZE				// padding
		);
	private static final long MAP_SIZE_ARRAY = multiple(
			2 * Statistic.BYTE_SIZE  // header
			+ 1 * Statistic.BYTE_SIZE  // ovject[] m
		);
	
	public static class Size {
		public long size = 0;
		/**
		 * size collects the estimated bytes, and real collects the number of characters in keys
		 * and values.
		 */
		public long real = 0;  
	}
	
	public static Size size(Map<String,Object> m) {
		return size(m, new Size());
	}

	@SuppressWarnings("unchecked")
	private static Size size(Map<String, Object> m, Size size) {
		boolean first = true;

		for (Map.Entry<String, Object> e : m.entrySet()) {
			Object o = e.getValue();
			boolean isArray = false;

			// Nested maps are followed only while no plain value has been seen in this map. After
			// that, every value is counted through toString.
			if(first && ((isArray = o.getClass().equals(ArrayMap.class)) 
					|| o.getClass().equals(HashMap.class) 
					|| o.getClass().equals(StoreDataModel.StoreCodeMap.class))) {
				
				size((Map<String, Object>) o, size);
				size.size += isArray ? MAP_SIZE_ARRAY : MAP_SIZE;
				
			} else {
				// Each string counts 2 bytes per char plus STRING_SIZE, so on 64-bit a 3-char
				// value adds 6+48 = 54 to size and 3 to real.
				final long l = o.toString().length();
				size.size += l*2;
				size.size += STRING_SIZE;
				size.real += l;

				if(first)
					first = false;
			}

			final long l = e.getKey().length();
			size.size += l*2;
			size.size += STRING_SIZE;
			size.real += l;
		}
		
		return size;
	}

	private static long multiple(long l) {
		if (l % Statistic.BYTE_SIZE != 0)
			l = (l / Statistic.BYTE_SIZE + 1) * Statistic.BYTE_SIZE;
		return l;
	}
}
