package ru.ixravik.delta.psd.nsi.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Статусы классификаторов предоставляемых
 * Центральным Банком.
 */
public enum NsiCoStatus {
	ENABLE("enable", true, NsiCoStatusT.BOOL), // взводим/сбрасываем принудительно
	STATUS("status", true, NsiCoStatusT.BOOL), // статус: колл-тив получ включен/выключен
	LASTBEG("lastBeg", true, NsiCoStatusT.DT), // время начала получения послед файла
	LASTEND("lastEnd", false, NsiCoStatusT.DT), // время окончания получения послед файла
	LASTGET("lastGet", false, NsiCoStatusT.DT), // время попытки получения класс-иров
	LASTFILE("lastFile", false, NsiCoStatusT.STR), // список обработанных файлов через ; (с именем а не ИД)
	FILEALL("lastFileAll", true, NsiCoStatusT.INT), // количество файлов
	FILEERR("lastFileErr", true, NsiCoStatusT.INT), // количество файлов с ошибками и предупреждениями
	NEXTBEG("nextBeg", true, NsiCoStatusT.DT), // ожидаемая дата возобновления
	INTERVAL("interval", true, NsiCoStatusT.INT), // задаваемый интервал повторения получения в минутах
	LASTUSER("lastUser", false, NsiCoStatusT.STR); // в последний раз по просьбе

	private final String id;
	private final boolean ui;
	private final NsiCoStatusT type;

	/**
	 * id is the stored key text, not the constant name; e.g. FILEALL is kept under lastFileAll.
	 * The ui flag decides visibility.
	 */
	NsiCoStatus(String id, boolean ui, NsiCoStatusT type) {
		this.id = id;
		this.ui = ui;
		this.type = type;
	}

	/**
	 * Only flagged keys are returned; LASTEND, LASTGET, LASTFILE and LASTUSER are never in this
	 * set.
	 */
	public static Set<String> getUiIds() {
		return Arrays.stream(values()).filter(NsiCoStatus::isUi).map(NsiCoStatus::getId).collect(Collectors.toSet());
	}

	public String getId() {
		return id;
	}

	public boolean isUi() {
		return ui;
	}

	public NsiCoStatusT getType() {
		return type;
	}
}
