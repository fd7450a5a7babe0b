/*
 * Monitor stop event that carries no data and prints as empty.
 */
package ru.ixravik.delta.foiv.common.events;

public class MonitorStopEvent extends BaseFoivEvent {
    public MonitorStopEvent(Object source){
        super(source);
    }

    @Override
    public String toString() {
        return "";
    }
}
