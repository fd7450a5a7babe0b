/*
 * Runs a task on a new thread named like the caller. The task runs either once or in an endless
 * loop that alternates it with a sleep of millis, and close interrupts that thread.
 */
package ru.ixravik.delta.base;

public class ThreadStats implements AutoCloseable {
	private final Thread thread;
	private ThreadStats(Runnable runnable) {
		thread = new Thread(runnable, Thread.currentThread().getName());
		thread.start();
	}

	private ThreadStats(Runnable target, long millis, boolean targetBeforeSleep) {
		this((Runnable) () -> {
			try {
				while (true) {
					if (targetBeforeSleep) {
						target.run();
						Thread.sleep(millis);
					} else {
						Thread.sleep(millis);
						target.run();
					}
				}
			} catch (InterruptedException ex) {
				// An interrupt that arrives while the task is running ends the loop only at the
				// next sleep, which then throws.
				Thread.currentThread().interrupt();
			}
		});
	}

	@Override
	public void close() throws Exception {
		thread.interrupt();
	}

	public static ThreadStats execute(Runnable task, long millis, boolean targetBeforeSleep) {
		return new ThreadStats(task, millis, targetBeforeSleep);
	}
	
	public static ThreadStats execute(Runnable runnable) {
		return new ThreadStats(runnable);
	}
}
