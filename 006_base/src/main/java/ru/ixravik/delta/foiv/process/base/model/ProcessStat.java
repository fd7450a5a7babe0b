/*
 * Accumulates ticket counts and times under a counter name and reports them as one formatted line
 * from getStats. reset zeroes the counters but keeps the name.
 */
package ru.ixravik.delta.foiv.process.base.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessStat {

	private static final Logger log = LoggerFactory.getLogger(ProcessStat.class);

	// наименование счетчика
	private String name;
	// количество заявок полученных
	private long allTicket;
	// количество заявок успешно обработанных
	private long processedTicket;
	// общее время прохождения
	private long runningMillis;
	// время обработки
	private long workMillis;
	
	public void reset() {
		allTicket = 0;
		processedTicket = 0;
		runningMillis = 0;
		workMillis = 0;
	}

	public String getStats() {
		return String.format("%s: all=%d  proc=%d " +
				"run=%d work=%d", 
				name, allTicket, processedTicket, runningMillis, workMillis);
		
	}

	/**
	 * Every call counts a received ticket and adds workTime to the running total. Only processed
	 * tickets raise proc and work. For example, calls (100, true) then (50, false) give all=2
	 * proc=1 run=150 work=100.
	 */
	public void updateStat(long workTime, boolean processed) {
		allTicket++;
		runningMillis += workTime;
		if (processed)  {
			processedTicket++;
			workMillis +=  workTime;
		}
	}
	
	public void setName(final String name) {
		this.name = name;
	}
}
