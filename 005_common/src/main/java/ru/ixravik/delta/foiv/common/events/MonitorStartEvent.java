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

    @Override
    public String toString() {
        return "processes: " + this.processes;
    }

    public int getProcesses() {
        return this.processes;
    }

}
