/*
 * Tallies processes in three counters: two-way, inbound only and outbound only. A tally is usually
 * built with make and then changed one process at a time, either by direction or through the
 * direct increment and decrement methods. Whole tallies can be copied, added, reset and compared.
 * Snapshots can be rendered as a slash-separated string, a JSON string, or a per-counter
 * difference from an older snapshot. Derived getters are marked @JsonIgnore, so Jackson serialises
 * only the three counters.
 */
package ru.ixravik.delta.foiv.process.base.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import ru.ixravik.delta.foiv.profile.enums.ItvDir;

@Getter
@Setter
public class ProcessCount {
    int cntInOut;
    int cntIn;
    int cntOut;

    /**
     * Clamps negative arguments to zero, so make(-1, 2, 3) gives 0/2/3. Later decrements have no
     * such floor.
     */
    public static ProcessCount make(int cntInOut, int cntIn, int cntOut) {
        ProcessCount res = new ProcessCount();
        res.setCntInOut(Math.max(cntInOut, 0));
        res.setCntIn(Math.max(cntIn, 0));
        res.setCntOut(Math.max(cntOut, 0));
        return res;
    }

    @JsonIgnore
    public int getCount() {
        return cntInOut + cntIn + cntOut;
    }

    /**
     * && binds tighter than ||, so this is true with any two-way process, or with at least one
     * inbound and one outbound. For example, 0/1/1 is true and 0/2/0 is false.
     */
    @JsonIgnore
    public boolean isMinValid() {
        return cntInOut > 0 || cntIn > 0 && cntOut > 0;
    }

    @JsonIgnore
    public String getCountStr() {
        return String.format("%d/%d/%d", cntInOut, cntIn, cntOut);
    }


    /**
     * Builds the JSON by hand. For 1/0/2 it gives {"cntInOut":1,"cntIn":0,"cntOut":2}.
     */
    @JsonIgnore
    public String getCountJson() {
        return String.format("{\"cntInOut\":%d,\"cntIn\":%d,\"cntOut\":%d}", cntInOut, cntIn, cntOut);
    }

    /**
     * A null direction is ignored, and an ItvDir constant not listed in the switch leaves every
     * counter unchanged.
     */
    public void incCntByDir(ItvDir itvDir) {
        if (itvDir == null) {
            return;
        }
        switch (itvDir) {
            case DIR_BOTH -> cntInOut++;
            case DIR_IN -> cntIn++;
            case DIR_OUT -> cntOut++;
        }
    }

    /**
     * Mirrors incCntByDir. There is no floor, so an unmatched decrement drives a counter below
     * zero.
     */
    public void decCntByDir(ItvDir itvDir) {
        if (itvDir == null) {
            return;
        }
        switch (itvDir) {
            case DIR_BOTH -> cntInOut--;
            case DIR_IN -> cntIn--;
            case DIR_OUT -> cntOut--;
        }
    }

    public void incInOutCnt() {
        cntInOut++;
    }

    public void decInOutCnt() {
        cntInOut--;
    }

    public void incInCnt() {
        cntIn++;
    }

    public void decInCnt() {
        cntIn--;
    }

    public void incOutCnt() {
        cntOut++;
    }

    public void decOutCnt() {
        cntOut--;
    }

    /**
     * Compares only the three counters, and a null argument gives false.
     */
    public boolean isEqual(ProcessCount processCount) {
        if (processCount == null) {
            return false;
        }
        if (processCount.getCntInOut() == this.cntInOut &&
                processCount.getCntIn() == this.cntIn &&
                processCount.getCntOut() == this.cntOut) {
            return true;
        }
        return false;
    }

    /**
     * Copies the values rather than keeping the reference, so later changes to the argument do not
     * reach this tally. A null argument leaves the tally as it is.
     */
    public void setCount(ProcessCount processCount) {
        if (processCount == null) {
            return;
        }
        this.cntInOut = processCount.getCntInOut();
        this.cntIn = processCount.getCntIn();
        this.cntOut = processCount.getCntOut();
    }

    public void resetCount() {
        this.cntInOut = 0;
        this.cntIn = 0;
        this.cntOut = 0;
    }

    /**
     * Adds counter by counter, and a null argument is ignored.
     */
    public void addCount(ProcessCount processCount) {
        if (processCount == null) {
            return;
        }
        this.cntInOut += processCount.getCntInOut();
        this.cntIn += processCount.getCntIn();
        this.cntOut += processCount.getCntOut();
    }

    /**
     * Shows this tally's change from oldProcCount, which must not be null. For example, old 1/2/3
     * and new 2/2/1 give "+1/0/-2".
     */
    public String getDeltaCountStr(ProcessCount oldProcCount) {
        return String.format("%s/%s/%s",
                getDeltaInt(oldProcCount.getCntInOut(), this.cntInOut),
                getDeltaInt(oldProcCount.getCntIn(), this.cntIn),
                getDeltaInt(oldProcCount.getCntOut(), this.cntOut));

    }

    /**
     * Writes the sign explicitly and prints an equal pair as "0" with no sign. For example, (5, 3)
     * gives "-2" and (3, 5) gives "+2".
     */
    private String getDeltaInt(int oldVal, int newVal) {
        if (oldVal == newVal) {
            return "0";
        }
        if (newVal > oldVal) {
            return "+" + (newVal - oldVal);
        }
        return "-" + (oldVal - newVal);
    }
}
