/*
 * Raises the creating thread to maximum priority for a try-with-resources block; close restores
 * the priority it had before.
 */
package ru.ixravik.delta.base;

public class HighPriorityThread implements AutoCloseable {
    private final Thread thread = Thread.currentThread();
    private final int priority = thread.getPriority();

    @Override
    public void close() {
        thread.setPriority(priority);
    }

    public HighPriorityThread() {
        thread.setPriority(Thread.MAX_PRIORITY);
    }
}
