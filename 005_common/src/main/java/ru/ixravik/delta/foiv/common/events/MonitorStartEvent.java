package ru.ixravik.delta.foiv.common.events;

/**
 * Carries a process count; toString reports only that count.
 */
public class MonitorStartEvent extends BaseFoivEvent {
    private final int processes;
    public MonitorStartEvent(Object source, int processes) {
        super(source);
        this.processes = processes;
    }

    /**
     * The count carried is the total of the three kinds of processes.
     */
    public MonitorStartEvent(Object source, int procInOut, int procIn, int procOut) {
        this(source, procInOut + procIn + procOut);
    }

    @Override
    public String toString() {
        return "processes: " + this.processes;
    }

    public int getProcesses() {
        return this.processes;
    }

}
