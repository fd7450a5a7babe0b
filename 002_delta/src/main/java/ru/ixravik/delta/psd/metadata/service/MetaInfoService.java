package ru.ixravik.delta.psd.metadata.service;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Listeners are plain Runnables and get no detail of the change. Call getMetaVersion or getMetaTS
 * to see the new state.
 */
public interface MetaInfoService {

	/**
	 * Получить версию бд
	 *
	 * @return версия
	 */
	String getMetaVersion() throws SQLException;

	/**
	 * Получить дату публикации версии бд
	 *
	 * @return дата
	 */
	Timestamp getMetaTS() throws SQLException;

	/**
	 * Привязаться к моментам изменения метаданных
	 * @param listener сабскрайбер
	 */
	boolean subscribeNotify(Runnable listener);

	/**
	 * Отвязаться от изменений метаданных
	 * @param listener сабскрайбер
	 */
	boolean unsubscribeNotify(Runnable listener);
}
