package ru.ixravik.delta.foiv.common.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.foiv.common.service.ConfigService;
import ru.ixravik.delta.foiv.common.service.ScheduledTaskService;
import ru.ixravik.delta.foiv.common.task.ProcessingTaskBase;
import ru.ixravik.delta.foiv.common.task.TestProcTask;

@Service
public class ScheduledTaskServiceImpl implements ScheduledTaskService {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskServiceImpl.class);

	private ThreadPoolTaskScheduler processingScheduler = null;
	private final List<ScheduledFuture<?>> taskList = new ArrayList<>();
	private final ConfigService configService;
	private int poolSize;
	private int awaitSec;
	private boolean cancelTask = true;

	public ScheduledTaskServiceImpl(ConfigService configService) {
		this.configService = configService;
	}

	@PostConstruct
	public void init() {
		poolSize = configService.getProcessingPoolSize();
		awaitSec = configService.getProcessingAwaitTime();
	}

	/**
	 * Настройте количество потоков и время ожидания для планировщика, если он
	 * уже создан.
	 * 
	 * @param poolSize   размер пула
	 * @param awaitSec   время ожидания потока для корректного завершения, сек
	 * @param cancelTask нужно ли прервать ожидающие задачи, true - валить все к
	 *                   черту
	 */
	@Override
	public void setupPool(int poolSize, int awaitSec, boolean cancelTask) {
		// Stored values take effect when the scheduler is next created; the block below applies
		// them to a live one.
		this.poolSize = poolSize;
		this.awaitSec = awaitSec;
		this.cancelTask = cancelTask;
		if (processingScheduler != null) {
			processingScheduler.setPoolSize(poolSize);
			processingScheduler.setAwaitTerminationSeconds(awaitSec);
		}
	}

	/**
	 * Запускает новый процесс с указанной фиксированной задержкой между окончанием
	 * последнего выполнения и началом следующего.
	 * 
	 * @param task     задача
	 * @param delaySec задержка, сек
	 */
	@Override
	public void startProcessingTaskWithFixedDelay(ProcessingTaskBase task, int delaySec) {
		// Seconds become milliseconds in long arithmetic so large delays cannot overflow int, e.g.
		// 120 becomes 120000 ms.
		taskList.add(getProcessingScheduler().scheduleWithFixedDelay(task, delaySec * 1000L));
	}

	/**
	 * попытка прервать все ожидающие и текущие выполняемые задачи
	 */
	@Override
	public void stopAllProcessingTask() {
		stopAllProcessingTask(cancelTask);
	}

	/**
	 * попытка прервать все ожидающие и текущие выполняемые задачи
	 * 
	 * @param cancelTask нужно ли прервать ожидающие задачи
	 */
	@Override
	public void stopAllProcessingTask(boolean cancelTask) {
		shutdownPoolTask(cancelTask);
	}

	/**
	 * попытка прервать все ожидающие и текущие выполняемые задачи
	 * 
	 * @param cancelTask нужно ли прервать ожидающие задачи
	 */
	@Override
	public void shutdownPoolTask(boolean cancelTask) {

		if (processingScheduler != null) {
			if (cancelTask) {
				// shutdownNow interrupts running tasks and drops queued ones, so the later
				// shutdown() has little left to wait for; without cancelTask, shutdown() waits up
				// to awaitSec for running tasks to finish.
				List<Runnable> waiting = processingScheduler.getScheduledExecutor().shutdownNow();
				log.trace("Waiting: " + waiting.size());
			}
			taskList.clear();
			processingScheduler.shutdown();
			// Dropping the reference makes the next start build a fresh scheduler with the current
			// poolSize and awaitSec, since a shut-down executor cannot be reused.
			processingScheduler = null;
		}
	}

	private ThreadPoolTaskScheduler getProcessingScheduler() {
		if (processingScheduler == null) {

			processingScheduler = new ThreadPoolTaskScheduler();
			processingScheduler.setPoolSize(poolSize);
			processingScheduler.setThreadNamePrefix("Process-");
			processingScheduler.setWaitForTasksToCompleteOnShutdown(true);
			processingScheduler.setAwaitTerminationSeconds(awaitSec);
			processingScheduler.setRemoveOnCancelPolicy(true);
			processingScheduler.initialize();
		}
		return processingScheduler;
	}

	@Override
	public String getProcessingSchedulerInfo() {
		// Checked before any getter call so that asking for info never creates a scheduler.
		if (processingScheduler == null) {
			return "Processing scheduler not created";
		}
		return String.format("size: %d active: %d", getProcessingScheduler().getPoolSize(),
				getProcessingScheduler().getActiveCount());
	}

	@Override
	public void cancelAllTask() {
		// The flag is passed as mayInterruptIfRunning; the futures stay in taskList and the
		// scheduler stays alive.
		taskList.forEach(task -> task.cancel(cancelTask));
		log.warn("cancelAllTask: {}", getProcessingSchedulerInfo());
	}
	
	public void printTaskListInfo() {
		for (var task: taskList) {
			log.info("TaskListInfo Canceled: {}", task.isCancelled());
			log.info("TaskListInfo Done: {}", task.isDone());
			log.info("TaskListInfo Delay, sec: {}", task.getDelay(TimeUnit.SECONDS));
			log.info("TaskListInfo String: {}", task.toString());
		}
	}

	public void startTestProcTask(String name, int sec) {
		// The delay between runs is always 120 seconds; sec is passed only to the task.
		startProcessingTaskWithFixedDelay(new TestProcTask(name, sec, true), 120);
	}

}
