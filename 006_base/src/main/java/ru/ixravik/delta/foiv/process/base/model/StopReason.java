/*
 * Describes why a process stopped. getOk builds a normal stop with no message. getFail builds an
 * abort whose message is never null.
 */
package ru.ixravik.delta.foiv.process.base.model;

/*
 * Причина остановки процесса
 */
public class StopReason {

	// номер останавливаемого процесса
	private int procNum;
	
	// критическая ошибка процесса
	private boolean abort;
	
	// сообщение критической ошибки
	private String message;

	public static StopReason getOk(int procNum) {
		StopReason ret = new StopReason();
		ret.procNum = procNum;
		ret.abort = false;
		return ret;
	}

	public static StopReason getFail(int procNum, String message) {
		StopReason ret = new StopReason();
		ret.procNum = procNum;
		ret.abort = true;
		// A null message is replaced by a fixed default text, so every abort has something to
		// report.
		ret.message = (message != null) ? message : "неизвестно";  
		return ret;
	}

	public int getProcNum() {
		return procNum;
	}

	public boolean isAbort() {
		return abort;
	}

	public String getMessage() {
		return message;
	}

}
