/*
 * Counter with two implementations. SingleThread keeps a plain int for use by one thread.
 * MultiThread guards the same int with the instance monitor, so increments from several threads
 * are not lost.
 */
package ru.ixravik.delta.base;

public interface AtomicInteger {

    public int incrementAndGet();

    public int get();

    static class SingleThread implements AtomicInteger {
        private int index = 0;

        public SingleThread() {
            this(0);
        }

        public SingleThread(final int index) {
            this.index = index;
        }

        @Override
        public int incrementAndGet() {
            // Pre-increment returns the new value: starting from 0, the first call yields 1, and
            // Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
            return ++index;
        }

        @Override
        public int get() {
            return index;
        }

        @Override
        public String toString() {
            return String.valueOf(index);
        }
    }

    static class MultiThread implements AtomicInteger {
        private volatile int index = 0;

        public MultiThread() {
            this(0);
        }

        public MultiThread(final int index) {
            this.index = index;
        }

        @Override
        public synchronized int incrementAndGet() {
            return ++index;
        }

        @Override
        synchronized public int get() {
            return index;
        }

        @Override
        public String toString() {
            return String.valueOf(get());
        }
    }
}
