package ru.ixravik.delta.core.services;

import javax.servlet.http.HttpServletRequest;

/**
 * Текстовые уведомления, помогающие в работе с коннектором.
 */
public interface MessageBoxService {

	/**
	 * Показать уведомление, требующее ответа от пользователя
	 * @param httpRequest 
	 * @param title
	 * @param message
	 * @param ansPositive подпись положительного ответа
	 * @param ansNegative подпись отрицательного ответа
	 * @return true, если ответ положительный
	 */
	public boolean warning(HttpServletRequest httpRequest,String title,String message,String ansPositive,String ansNegative);

	/**
	 * This overload has no positive-answer caption. The full overload above documents true as a
	 * positive answer.
	 */
	public boolean warning(HttpServletRequest httpRequest,String title,String message,String ansNegative);

	public boolean warning(HttpServletRequest httpRequest,String debug);
	
	/**
	 * Предупреждение при проверке даты загрузки
	 * @param httpRequest
	 * @param regNum
	 * @param reportDate
	 */
	public boolean warningCheckDateByUpload(HttpServletRequest httpRequest,String regNum,String reportDate);
}
