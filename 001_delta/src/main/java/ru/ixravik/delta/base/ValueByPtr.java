package ru.ixravik.delta.base;

/**
 * Возврат значения из параметров, обертка для примитивнах типов
 * 
 * 
 * @param <T> - тип данных
 */
public class ValueByPtr<T> {

	// - Значение
	public T value;
	
	// - Конструктор
	public ValueByPtr(final T value){
		// No copy is made; the holder and the caller share the same object.
		this.value = value;
	}
	
	// - Конструктор
	public ValueByPtr(){
	}

}
