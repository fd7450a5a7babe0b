/*
 * Keeps per-component check state as an enabled flag, a pass flag and a message list.
 * makeCheckResult is the only way to obtain instances, since the constructor is private, and it
 * returns one entry for each of five EnvComp keys. Every entry starts with checkOk true and an
 * empty list, whether enabled or not.
 */
package ru.ixravik.delta.psd.shellapi.model.env;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ru.ixravik.delta.common.enums.EnvComp;

public class CheckResult {
    boolean checkEna;
    boolean checkOk;
    List<String> checkMsg;

    /**
     * A disabled entry is still created and still reports checkOk true, so readers must consult
     * isCheckEna before trusting isCheckOk.
     */
    private CheckResult(boolean enable) {
        this.checkEna = enable;
        this.checkOk = true;
        this.checkMsg = new ArrayList<>();
    }

    public static Map<EnvComp, CheckResult> makeCheckResult(boolean enaLocale, boolean enaRam, boolean enaJre,
            boolean enaNofile, boolean enaDb) {
        // EnumMap iterates keys in EnvComp declaration order, not insertion order.
        Map<EnvComp, CheckResult> checkRes = new EnumMap<>(EnvComp.class);
        checkRes.put(EnvComp.CHECKLOCALE, new CheckResult(enaLocale));
        checkRes.put(EnvComp.CHECKRAM, new CheckResult(enaRam));
        checkRes.put(EnvComp.CHECKJRE, new CheckResult(enaJre));
        checkRes.put(EnvComp.CHECKNOFILE, new CheckResult(enaNofile));
        checkRes.put(EnvComp.CHECKDB, new CheckResult(enaDb));
        return checkRes;
    }

    /**
     * Only appends to the list; checkOk stays as it was, so a failure must also be recorded
     * through setCheckOk(false).
     */
    public void addError(String msg) {
        this.checkMsg.add(msg);
    }

    public boolean isCheckEna() {
        return checkEna;
    }

    public boolean isCheckOk() {
        return checkOk;
    }

    /**
     * Returns the live internal list, so changes made by the caller show up in this result.
     */
    public List<String> getCheckMsg() {
        return checkMsg;
    }

    public void setCheckOk(final boolean checkOk) {
        this.checkOk = checkOk;
    }
}
