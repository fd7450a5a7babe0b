/*
 * Profiles core evaluation and parses formulas. Timed code pushes a nanoTime stamp with
 * statistic_begin and pops it with one matching statistic_end or statistic_alien. The pop adds the
 * elapsed microseconds to a CoreStats entry keyed by function, operator or rule name, so begins
 * and ends must pair in LIFO order. parse wraps CoreFactory.parse in this bracketing and returns
 * shared lists for two common formulas. statistic_show logs the figures, the counters and the
 * data-model memory size, and can add metadata call counts to a static map that it writes to a
 * file.
 */
package ru.ixravik.delta.core;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.ApplicationProperties;
import ru.ixravik.delta.base.AtomicInteger;
import ru.ixravik.delta.base.ListRO;
import ru.ixravik.delta.base.MemoryUsage;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.base.Statistic;
import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.CoreOperator;
import ru.ixravik.delta.core.engine.Element;

class MainLogicFunc extends MainLogicBase {

    private static final Logger log = LoggerFactory.getLogger(MainLogicFunc.class);
    /**
     * Time for these functions is recorded as zero and left out of the total used for percentages;
     * statistic_show prints their stats line without a percentage.
     */
    private static final Set<CoreFunc> CORE_FUNC_EXCLUDE = new HashSet<>(Arrays.asList(CoreFunc.GETCALCGROUP, CoreFunc.XMLLOADGROUPSAX, CoreFunc.GETCTRLGROUP));
    /**
     * Built only when the application property stats.metadata equals "1". Being static, it adds up
     * call counts from every instance's statistic_show, guarded by its own lock.
     */
    private static final Map<CoreFunc, Long> statGlobal = "1".equals(ApplicationProperties.get("stats.metadata")) ? new HashMap<>(CoreFunc.size()) : null;
    private static final Long LONG_ZERO = 0L;

    /**
     * Each counter uses the multi-thread AtomicInteger variant when the core runs with worker
     * threads and the single-thread variant otherwise; statistic_show logs all five, and
     * isMetadataExist checks the operator and function counters.
     */
    protected final AtomicInteger statCountOperator = MainLogicMultiThreads.isMultiThreads() ? new AtomicInteger.MultiThread() : new AtomicInteger.SingleThread();
    protected final AtomicInteger statCountParameter = MainLogicMultiThreads.isMultiThreads() ? new AtomicInteger.MultiThread() : new AtomicInteger.SingleThread();
    protected final AtomicInteger statCountParameterComp = MainLogicMultiThreads.isMultiThreads() ? new AtomicInteger.MultiThread() : new AtomicInteger.SingleThread();
    protected final AtomicInteger statCountGroup = MainLogicMultiThreads.isMultiThreads() ? new AtomicInteger.MultiThread() : new AtomicInteger.SingleThread();
    protected final AtomicInteger statCountFunction = MainLogicMultiThreads.isMultiThreads() ? new AtomicInteger.MultiThread() : new AtomicInteger.SingleThread();

    protected static final byte PREFIX_METADATA_CODE = 0x00;
    /**
     * One-character string holding U+0000 (byte 0x00 in windows-1251); isMetadata treats strings
     * that start with it as keys into storageElements.
     */
    protected static final String PREFIX_METADATA = new String(new byte[] {PREFIX_METADATA_CODE}, SysUtils.csWindows1251);
    /**
     * Pre-parsed results that parse returns for the exact formulas "1=" and "1=1", so these are
     * not rebuilt on each call; every caller shares the same list instances.
     */
    protected static final List<Element> ELEMENTS_ONE_EQUAL = new ListRO<>(CoreFactory.parse("1=", null), false);
    protected static final List<Element> ELEMENTS_ONE_EQUAL_ONE = new ListRO<>(CoreFactory.parse("1=1", null), false);

    /**
     * Holds parsed element lists keyed by metadata-prefixed strings; parseOrGet reads it and gets
     * null for a key that was never stored.
     */
    protected final Map<String, List<Element>> storageElements = new HashMap<>();

    /**
     * True unless DELTA_CORE_STATS is set to something other than COUNT or ALL (case-insensitive);
     * the static initializer sets it together with statOrderBy.
     */
    protected static final boolean stats;
    private static StatOrder statOrderBy;

    /**
     * Copies the list, appends its size as a string and reverses the copy, so the count comes
     * first: ["a","b"] gives ["2","b","a"]. The input list is left unchanged.
     */
    static String[] getReverse(List<String> params) {
        List<String> pars = new ArrayList<>(params);
        pars.add(String.valueOf(pars.size()));
        Collections.reverse(pars);
        return pars.toArray(new String[pars.size()]);
    }

    /**
     * Running timing figures in microseconds for one key; alien holds time charged back by
     * statistic_alien for nested work, and time() subtracts it from all.
     */
    private static class CoreStats implements Comparable<CoreStats> {
        private long count = 0L;
        private long min = Long.MAX_VALUE;
        private long first = -1L;
        private long max = -1L;
        private long all = 0L;
        private long alien = 0L;

        @Override
        public String toString() {
            // When time was charged back, "all" is shown as own time plus its share of the total:
            // all=200 and alien=50 print "150~75%".
            return String.format("count=%d; all=%s; avg=%d; min=%d; max=%d; first=%d",
                    count, alien != 0 ? String.format("%d~%.0f%%", time(), time() * 100.0 / all) : String.format("%d", all),
                    getAvg(), min, getMax(), first);
        }

        @Override
        public int compareTo(CoreStats o) {
            // For COUNT, orders by count and then by own time; otherwise by own time and then by
            // count. statistic_show reverses this ordering to list the largest first.
            switch (statOrderBy) {
                case COUNT -> {
                    final int result = Long.compareUnsigned(count, o.count);
                    return  result != 0 ? result : Long.compareUnsigned(time(), o.time());
                }
                default -> {
                    final int result = Long.compareUnsigned(time(), o.time());
                    return result != 0 ? result : Long.compareUnsigned(count, o.count);
                }
            }

        }

        /**
         * The first value goes only to first, so max covers the second and later values: set(5)
         * then set(3) gives first=5, max=3, min=3. getMax reports first while count is 1.
         */
        void set(long value) {
            ++count;
            min = Long.min(min, value);
            if (first == -1) {
                first = value;
            } else {
                max = Long.max(max, value);
            }
            all += value;
        }

        void alien(long value) {
            alien += value;
        }

        long time() {
            return all - alien;
        }

        long getMax() {
            return count == 1 ? first : max;
        }

        long getAvg() {
            // -1 marks an entry with no values; otherwise this is the integer mean of all, which
            // includes charged-back time.
            return count == 0 ? -1 : all / count;
        }
    }

    private enum StatOrder {
        COUNT, ALL
    }

    static {
        // Unset means order by ALL, and COUNT or ALL choose the order. Any other value makes
        // statOrderBy null, which turns stats off and leaves the stat maps and statTime null.
        final String value = System.getenv("DELTA_CORE_STATS");
        if (value != null) {
            if (value.equalsIgnoreCase("COUNT")) {
                statOrderBy = StatOrder.COUNT;
            } else if (value.equalsIgnoreCase("ALL")) {
                statOrderBy = StatOrder.ALL;
            } else {
                statOrderBy = null;
            }
        } else {
            statOrderBy = StatOrder.ALL;
        }
        stats = statOrderBy != null;
    }

    /**
     * Allocated only when stats is true, so the begin, end and alien methods must be called only
     * then; statistic_clear and statistic_show check for null themselves.
     */
    private final Map<CoreFunc, CoreStats> statInfo = stats ? new HashMap<>() : null;
    private final Map<CoreOperator, CoreStats> statInfoOper = stats ? new HashMap<>() : null;
    private final Map<String, CoreStats> statInfoRule = stats ? new HashMap<>() : null;
    private final Stack<Long> statTime = stats ? new Stack<>() : null;

    /**
     * Each pushed stamp must be popped exactly once by statistic_end or statistic_alien, or
     * statistic_show reports the profiler as invalid.
     */
    protected void statistic_begin() {
        statTime.push(System.nanoTime());
    }

    /**
     * Pops the latest stamp and records the elapsed microseconds under coreFunc, creating the
     * entry on first use. Excluded functions get 0, so their count grows without adding time. The
     * recorded value is returned so the operator overload can reuse it.
     */
    protected long statistic_end(CoreFunc coreFunc) {
        long statBeginTime = statTime.pop();
        CoreStats coreFuncStats = statInfo.get(coreFunc);
        if (coreFuncStats == null) {
            statInfo.put(coreFunc, coreFuncStats = new CoreStats());
        }
        long result = CORE_FUNC_EXCLUDE.contains(coreFunc) ? 0 : (System.nanoTime() - statBeginTime) / 1000;
        coreFuncStats.set(result);
        return result;
    }

    protected void statistic_end(CoreFunc coreFunc, String ret) {
        // An empty result from TRANSDATE is counted under TRANSDATE_ERROR, which keeps failed
        // conversions apart from successful ones.
        if (CoreFunc.TRANSDATE.equals(coreFunc) && ret.isEmpty()) {
            coreFunc = CoreFunc.TRANSDATE_ERROR;
        }
        statistic_end(coreFunc);
    }

    protected void statistic_end(CoreOperator oper) {
        // A single pop serves both maps: the same time goes to __C_EXPR overall and to this
        // operator's entry.
        long time = statistic_end(CoreFunc.__C_EXPR);
        CoreStats coreFuncStats = statInfoOper.get(oper);
        if (coreFuncStats == null) {
            statInfoOper.put(oper, coreFuncStats = new CoreStats());
        }
        coreFuncStats.set(time);
    }

    /**
     * Rule timings store the raw elapsed time; unlike the CoreFunc overload, no exclusion list
     * applies here.
     */
    protected void statistic_end(String ruleName) {
        CoreStats coreFuncStats = statInfoRule.get(ruleName);
        if (coreFuncStats == null) {
            statInfoRule.put(ruleName, coreFuncStats = new CoreStats());
        }
        coreFuncStats.set((System.nanoTime() - statTime.pop()) / 1000);
    }

    /**
     * Pops a stamp pushed before nested work and adds the elapsed time to coreFunc's alien, so
     * that function's own time leaves the nested work out.
     */
    protected void statistic_alien(CoreFunc coreFunc) {
        CoreStats coreFuncStats = statInfo.get(coreFunc);
        if (coreFuncStats == null) {
            statInfo.put(coreFunc, coreFuncStats = new CoreStats());
        }
        coreFuncStats.alien((System.nanoTime() - statTime.pop()) / 1000);
    }

    protected void statistic_clear() {
        if (statInfo != null) {
            statInfo.clear();
            statTime.clear();
        }
    }

    /**
     * Synchronized so concurrent calls don't interleave their output or their statGlobal updates.
     * A non-empty statTime means begins and ends did not pair, so the timings are not reliable:
     * entries are then sorted alphabetically and only counts are printed.
     */
    public synchronized void statistic_show() {
        if (statInfo != null) {
            boolean statInvalid = statTime.size() != 0;
            if (statInvalid) {
                log.error("STATS profiler INVALID");
            }
            // Clamped to at least 1 so the percentage divisions below never divide by zero when
            // nothing was timed.
            long sum = Math.max(1, statInfo.entrySet().stream().filter(v -> !CORE_FUNC_EXCLUDE.contains(v.getKey())).mapToLong(e -> e.getValue().time()).sum());
            log.info("Core functions worked in '{}', order by {}, µsec:", OperationTime.get(sum / 1000), statInvalid ? "ALPHABET" : statOrderBy.name());
            statInfo.entrySet().stream()
                    .sorted(statInvalid ? Map.Entry.comparingByKey() : Map.Entry.<CoreFunc, CoreStats>comparingByValue().reversed())
                    .forEach((v) -> {
                        final CoreStats funcStats = v.getValue();
                        final CoreFunc coreFunc = v.getKey();
                        if (statGlobal != null) { synchronized (statGlobal) { statGlobal.put(coreFunc, statGlobal.getOrDefault(coreFunc, LONG_ZERO) + funcStats.count); } }
                        if (statInvalid) {
                            log.info("{}: count={}", coreFunc.name(), funcStats.count);
                        } else {
                            if (CORE_FUNC_EXCLUDE.contains(coreFunc)) {
                                log.info("{}: {}", coreFunc.name(), funcStats.toString());
                            } else {
                                // Percent of the total own time by integer division: 250 of 1000
                                // µs prints 25%.
                                log.info("{}({}%): {}", coreFunc.name(), funcStats.time() * 100 / sum, funcStats.toString());
                                // After the __C_EXPR line, each operator is listed by descending
                                // count, with its percent taken against __C_EXPR's own time.
                                if (CoreFunc.__C_EXPR.equals(coreFunc)) {
                                    final long time = Math.max(1, funcStats.time());
                                    statInfoOper.entrySet().stream().sorted(new Comparator<Map.Entry<CoreOperator, CoreStats>>() {
                                        @Override
                                        public int compare(Map.Entry<CoreOperator, CoreStats> o1, Map.Entry<CoreOperator, CoreStats> o2) {
                                            return Long.compare(o2.getValue().count, o1.getValue().count);
                                        }
                                    }).forEach((o)  -> {
                                        final CoreStats funcStatsOper = o.getValue();
                                        log.info("{}:'{}'({}%): {}", CoreFunc.__C_EXPR, o.getKey().toString(), funcStatsOper.time() * 100 / time, funcStatsOper.toString());
                                    });
                                }
                            }
                        }
                    });
            if (statInfoRule.size() > 0) {
                // Clamped to at least 1 like sum, for the rule percentages.
                final long ruleSum = Math.max(1, statInfoRule.entrySet().stream().mapToLong(e -> e.getValue().time()).sum());
                log.info("Metadata executed {} rule(s), order by {}, µsec:", statInfoRule.size(), statInvalid ? "ALPHABET" : statOrderBy.name());
                statInfoRule.entrySet().stream()
                        .sorted(statInvalid ? Map.Entry.comparingByKey() : Map.Entry.<String, CoreStats>comparingByValue().reversed())
                        .forEach((v) -> {
                            final CoreStats funcStats = v.getValue();
                            if (statInvalid) {
                                log.info("{}: count={}", v.getKey(), funcStats.count);
                            } else {
                                log.info("{}({}%): {}", v.getKey(), funcStats.time() * 100 / ruleSum, funcStats.toString());
                            }
                        });
            }

            if (dataModel != null)
            {
                // Measures the whole data-model map through Statistic.size; rate is the share of
                // real data in the measured memory, and the line is skipped when the size is 0.
                Map<String, Map<String, Map<String, StoreDataModel.StoreCodeMap>>> kdsMap = dataModel.getAllMap();
                if (kdsMap != null) {
                    final Statistic.Size result = Statistic.size(kdsMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, (e) -> e.getValue())));
                    if (result.size != 0) {
                        log.info("Memory size {}, data size {}, rate {}%",
                                MemoryUsage.readableSize(result.size), MemoryUsage.readableSize(result.real), result.real * 100 / result.size);
                    }
                }
            }
            log.info("Counts: OPERATOR={}; PARAMETER={}; PARAMETER_COMP={}; GROUP={}; FUNCTION={};",
                    statCountOperator, statCountParameter, statCountParameterComp, statCountGroup, statCountFunction);
            // On each call, rewrites metadata-stat.txt in the log directory with the accumulated
            // counts of metadata functions, highest first, one "NAME count" line each, in
            // windows-1251.
            if (statGlobal != null) synchronized (statGlobal) {
                try (OutputStream outputStream = new FileOutputStream(Paths.get(Config.getLogPath().toString(), "metadata-stat.txt").toFile());
                     OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream, SysUtils.csWindows1251);
                     BufferedWriter bufferedWriter = new BufferedWriter(streamWriter)) {
                    statGlobal.entrySet().stream().filter((p) -> p.getKey().isMetadata()).sorted(Map.Entry.<CoreFunc, Long>comparingByValue().reversed()).forEach((v) -> {
                        try {
                            bufferedWriter.write(v.getKey().name());
                            bufferedWriter.write(' ');
                            bufferedWriter.write(String.valueOf(v.getValue()));
                            bufferedWriter.write('\n');
                        } catch (IOException e) {
                            // Wrapped because the lambda cannot throw a checked exception; the
                            // outer catch logs it.
                            throw new UncheckedIOException(e);
                        }
                    });
                } catch (Exception e) {
                    log.error("statistic_show: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * True once any function or operator has been counted.
     */
    public boolean isMetadataExist() {
        return statCountFunction.get() != 0 || statCountOperator.get() != 0;
    }

    public static boolean isMetadata(String value) {
        // Requires at least two characters, so a lone prefix character is not treated as metadata.
        if (value.length() > 1) {
            return value.codePointAt(0) == PREFIX_METADATA_CODE;
        }
        return false;
    }

    /**
     * When alien is given, two stamps are pushed. The inner one times the parse under __PARSE, and
     * the outer one charges the same span to alien, so parse time leaves the calling function's
     * own time. The finally block pops both in reverse order, even on the early returns.
     */
    protected List<Element> parse(String formula, String scode, CoreFunc alien) {
        try {
            if (stats) {
                if (alien != null) { statistic_begin();}
                statistic_begin();
            }
            // Only lengths 2 and 3 can match the cached formulas; other lengths, and non-matching
            // formulas of those lengths, fall through to CoreFactory.parse.
            switch (formula.length()) {
                case 2 -> {
                    if (formula.equals("1=")) {
                        return ELEMENTS_ONE_EQUAL;
                    }
                }
                case 3 -> {
                    if (formula.equals("1=1")) {
                        return ELEMENTS_ONE_EQUAL_ONE;
                    }
                }
            }
            return CoreFactory.parse(formula, scode);
        } finally {
            if (stats) {
                statistic_end(CoreFunc.__PARSE);
                if (alien != null) { statistic_alien(alien); }
            }
        }
    }

    protected List<Element> parse(String formula, String scode) {
        return parse(formula, scode, null);
    }

    protected List<Element> parse(String formula) {
        // Passes the calling method's name as scode.
        return parse(formula, StackTrace.getСallerName());
    }

    /**
     * Metadata-prefixed strings are looked up, not parsed; anything else is parsed with a null
     * scode.
     */
    protected List<Element> parseOrGet(String formula) {
        return isMetadata(formula) ? storageElements.get(formula) : parse(formula, null);
    }
}
