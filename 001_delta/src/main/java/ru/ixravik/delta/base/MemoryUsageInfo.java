/*
 * Captures the current thread's allocated bytes on creation; info and close log the bytes
 * allocated since then.
 */
package ru.ixravik.delta.base;

public class MemoryUsageInfo implements AutoCloseable {
    private final long size = MemoryUsage.getAllocatedBytes();

    @Override
    public void close() throws Exception {
        MemoryUsage.logAllocatedBytes(size, 7);
    }

    public void info() {
        MemoryUsage.logAllocatedBytes(size, 6);
    }
}
