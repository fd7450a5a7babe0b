package ru.ixravik.delta.foiv.common.profile;

import ru.ixravik.delta.foiv.common.profile.enums.ValueType;
import ru.ixravik.delta.foiv.common.profile.enums.ViewType;

@lombok.Getter
@lombok.Setter
public class IntegerValue extends ValueBase {
	
	private Integer value;				

	/**
	 * The value starts at 0, not null, so a field that is never loaded reads 0.
	 */
	public IntegerValue(
			String title, 						// название отображаемых в интерфейсе отображение параметров
			String tooltip, 					// пояснение параметров, появляется при наведении курсора мыши на параметр
			Boolean required,					// обязательность ввода данных в данный параметр
			ViewType viewType,					// вид элемента в GUI
			int size,							// максимальная длина данных в данном параметре
			Boolean disabled, 					// блокировка данных в данный параметр от изменения через GUI
			String regex,						// шаблон правильного формата данных в данном параметре 
			String error 						// текст и не соответсвии формату данных в данный параметр
			) {
		super(title, tooltip, required, ValueType.INTEGER, viewType, size, disabled, regex, error);
		this.value = 0;
	}

	/**
	 * The no-argument constructor leaves the value null rather than 0.
	 */
	public IntegerValue() {}
}
