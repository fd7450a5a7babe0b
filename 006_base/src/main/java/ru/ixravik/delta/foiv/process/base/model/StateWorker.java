package ru.ixravik.delta.foiv.process.base.model;

/*
 * Изменение состояния Менеджера процессов
 */
public class StateWorker {

	// номер процесса, для которого изменяется состояние
	private int procNum;
	
	// процесс работает/возобновлен
	private boolean resumed;

	public static StateWorker getStateWorker(int procNum, Boolean state) {
		StateWorker ret = new StateWorker();
		ret.procNum = procNum;
		// A null state is treated as not resumed, which avoids a NullPointerException from
		// unboxing.
		ret.resumed = state != null && state;
		return ret;
	}

	public int getProcNum() {
		return procNum;
	}

	public boolean isResumed() {
		return resumed;
	}

}
