/*
 * Defines a named processing task whose run defers entirely to ProcessingTaskBase, while the
 * constructor keeps a seconds value and an interruptible flag.
 */
package ru.ixravik.delta.foiv.processing.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.foiv.common.task.ProcessingTaskBase;
import ru.ixravik.delta.foiv.profile.enums.FoivItv;

public class ProcessTask extends ProcessingTaskBase {

    private static final Logger log = LoggerFactory.getLogger(ProcessTask.class);

    /**
     * Final and set only in the constructor; package-private, so only classes in this package read
     * them directly.
     */
    final int sec;
    final boolean interruptible;

    public ProcessTask(FoivItv itv, String name, int sec, boolean interruptible) {
        this.setName(name);
        this.sec = sec;
        this.interruptible = interruptible;
    }

    @Override
    public void run() {
        super.run();
    }

}
