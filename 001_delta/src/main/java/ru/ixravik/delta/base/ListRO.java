package ru.ixravik.delta.base;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Список только для чтения: изменяющие методы бросают UnsupportedOperationException
 *
 * @param <E> - тип элементов
 */
public class ListRO<E> extends AbstractList<E> implements RandomAccess {

	private final List<E> list;

	/**
	 * @param list - исходный список
	 * @param copy - true: хранится копия, false: исходный список (без копирования)
	 */
	public ListRO(final List<E> list, final boolean copy) {
		this.list = copy ? new ArrayList<>(list) : list;
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}
}
