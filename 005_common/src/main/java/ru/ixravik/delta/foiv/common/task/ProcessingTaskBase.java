package ru.ixravik.delta.foiv.common.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Задача обработки, запускаемая планировщиком ScheduledTaskService. Subclasses call super.run()
 * first and then do their own work.
 */
public abstract class ProcessingTaskBase implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(ProcessingTaskBase.class);

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void run() {
		log.debug("Run task: {} ({})", name, Thread.currentThread().getName());
	}

}
