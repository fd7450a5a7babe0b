/*
 * Command for process handlers, built only through static factories because the constructor is
 * private. Each factory fixes the WorkCommand. The payload fields are assigned only inside the
 * factories: STOPNUM sets intValue and BREAKID sets strValue. Every other command leaves intValue
 * at 0 and strValue null.
 */
package ru.ixravik.delta.foiv.process.base.model;

import ru.ixravik.delta.foiv.common.enums.WorkCommand;
import ru.ixravik.delta.foiv.common.utility.BankIdUtil;
import ru.ixravik.delta.foiv.common.utility.exception.BankIdCheckException;
import ru.ixravik.delta.foiv.process.base.exception.ProcessManagerException;

/*
 * Команда обработчикам процесса
 */
public class ProcessCommand {

	private final WorkCommand command;
	private int intValue;
	private String strValue;

	private ProcessCommand(WorkCommand command) {
		this.command = command;
	}
	
	public static ProcessCommand makeStart() {
		return new ProcessCommand(WorkCommand.START);
	}
	
	public static ProcessCommand makeSuspend() {
		return new ProcessCommand(WorkCommand.SUSPEND);
	}
	
	public static ProcessCommand makeResume() {
		return new ProcessCommand(WorkCommand.RESUME);
	}
	
	public static ProcessCommand makeStop() {
		return new ProcessCommand(WorkCommand.STOP);
	}

	public static ProcessCommand makeStopNum(int procNum) throws ProcessManagerException {
		// Rejects zero and negative numbers, so a STOPNUM command always carries a positive
		// process number; for example, makeStopNum(0) throws.
		if (procNum <= 0) {
			throw new ProcessManagerException(
					"Номер процесса должен быть больше нуля");
		}
		ProcessCommand comm = new ProcessCommand(WorkCommand.STOPNUM);
		comm.intValue = procNum;
		return comm;
	}
	
	public static ProcessCommand makeBreakIds(String strId) 
			throws BankIdCheckException {
		// The bank id is checked first, so if the check fails, no BREAKID command is created.
		BankIdUtil.checkStrId(strId);
		ProcessCommand comm = new ProcessCommand(WorkCommand.BREAKID);
		comm.strValue = strId;
		return comm;
	}
	
	public WorkCommand getCommand() {
		return command;
	}

	public int getIntValue() {
		return intValue;
	}

	public String getStrValue() {
		return strValue;
	}

}
