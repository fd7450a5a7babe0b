/*
 * Event telling the process given by its number and name to apply a work command; all three values
 * are fixed at construction and read through getters.
 */
package ru.ixravik.delta.foiv.common.events;

import ru.ixravik.delta.foiv.common.enums.WorkCommand;

public class ProcessCommandEvent extends BaseFoivEvent {
    private final int num;
    private final String name;
    private final WorkCommand command;

    public ProcessCommandEvent(Object source, int num, String name, WorkCommand connand) {
        super(source);
        this.num = num;
        this.name = name;
        this.command = connand;
    }

    @Override
    public String toString() {
        // command must not be null or this throws NullPointerException, while a null name just
        // prints as "null".
        return "process command: " + name + ": " + command.toString();
    }

    public int getNum() {
        return this.num;
    }

    public String getName() {
        return this.name;
    }

    public WorkCommand getCommand() {
        return this.command;
    }

}
