/*
 * Pairs a process name with its interval direction. The make factory checks both values for null
 * with assert, which runs only when assertions are enabled. The public constructor accepts any
 * values. There are no setters, so the values are fixed once the object is built.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import ru.ixravik.delta.foiv.profile.enums.ItvDir;

public class ProcessRunInfo {
    String name;
    ItvDir itvDir;

    private ProcessRunInfo() {
    }

    public static ProcessRunInfo make(String name, ItvDir itvDir) {
        assert name != null;
        assert itvDir != null;
        ProcessRunInfo processRunInfo = new ProcessRunInfo();
        processRunInfo.name = name;
        processRunInfo.itvDir = itvDir;
        return processRunInfo;
    }

    public String getName() {
        return name;
    }

    public ItvDir getItvDir() {
        return itvDir;
    }

    public ProcessRunInfo(final String name, final ItvDir itvDir) {
        this.name = name;
        this.itvDir = itvDir;
    }
}
