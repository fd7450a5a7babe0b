package ru.ixravik.delta.common.utulity;

public class ObjectUtil {
	/**
	 * Для null-его value возвращает def, иначе возвращает value.
	 * 
	 * @param value
	 * @param def
	 * @param <T>
	 * @return value или def
	 */
	public static <T> T nvl(T value, T def) {
		// def is evaluated by the caller even when value is not null.
		return value == null ? def : value;
	}

	/**
	 * Not implimented constructor for util class
	 */
	private ObjectUtil() {
	}
}
