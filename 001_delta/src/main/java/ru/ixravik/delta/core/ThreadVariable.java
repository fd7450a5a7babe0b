/*
 * Keeps the per-thread working state of a calculation: error text, a temporary code, two string
 * maps, two parse lists and a stack of run-group flags. SingleThread keeps this state in plain
 * fields, and MultiThread keys every store by the calling thread. Getters return "" or an empty
 * map for missing values, and stores that can be absent are created on first write. beforeRule and
 * afterRule bracket a nested rule: the return buffer is set aside so the nested rule starts with
 * none, then restored. CtrRunGroupLock, CtrRunGroupBreak and CtrRunGroupFree push, flag and pop
 * group markers and must be called in matched pairs.
 */
package ru.ixravik.delta.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Потокоизоляционный контекст.
 */
interface ThreadVariable {

    void clear();

    /**
     * Must be matched by afterRule on the same thread; calls may nest, and each afterRule restores
     * the buffer saved by the latest unmatched beforeRule.
     */
    void beforeRule();

    void afterRule();

    /**
     * Resets only the two error strings, so ErrMessProc() and dopErrStr() read "" until set again;
     * tmpCode, the maps and the lists keep their contents.
     */
    void beforeCalculate();

    String ErrMessProc();
    void   ErrMessProc(String errMessProc);

    String   dopErrStr();
    void     dopErrStr(String dopErrStr);

    Map<String, String>
           BufVarForRetBuf();
    String BufVarForRetBuf(String index);
    void   BufVarForRetBuf(String index, String value);

    String tmpCode();
    void   tmpCode(String value);

    Map<String, String>
           Var();
    String Var(String index);
    void   Var(String index, String value);

    List<ParseCol>
           CtrlCol();

    List<ParseEl>
           CtrlEl();

    /**
     * Each lock pushes a fresh group and returns it, CtrRunGroupBreak flags only the innermost
     * open group, and CtrRunGroupFree discards that group. Example: Lock A, Lock B, Break sets
     * B.isBreak while A stays false, and Free then pops B.
     */
    CtrRunGroup
           CtrRunGroupLock();
    void   CtrRunGroupBreak();
    void   CtrRunGroupFree();

    class ParseCol {
        final String id;
        final String frm;
        ParseCol(final String id, final String frm) {
            this.id = id;
            this.frm = frm;
        }
    }

    /**
     * The three-argument constructor leaves predicat null.
     */
    class ParseEl {
        final String predicat;
        final String frm;
        final String txton;
        final String txtoff;

        ParseEl(String frm, String txton, String txtoff) {
            this(null, frm, txton, txtoff);
        }

        ParseEl(final String predicat, final String frm, final String txton, final String txtoff) {
            this.predicat = predicat;
            this.frm = frm;
            this.txton = txton;
            this.txtoff = txtoff;
        }
    }

    /**
     * isBreak starts false; CtrRunGroupBreak sets it on the innermost open group.
     */
    class CtrRunGroup {
        boolean isBreak;
    }

    /**
     * Holds the state in ordinary fields with no locking and no per-thread keying, so every caller
     * of one instance shares it; __hierarchyRule holds the buffers set aside by beforeRule.
     */
    class SingleThread implements ThreadVariable {
        private   String                   __ErrMessProc;
        private   String                   __dopErrStr;
        /**
         * Null after beforeRule until the nested rule first writes; the readers below treat null
         * as empty.
         */
        private   Map<String,String>       __BufVarForRetBuf = new HashMap<>();
        private   String                   __tmpCode;
        private   Map<String,String>       __Var             = new HashMap<>();

        private   List<ParseCol>           __CtrlCol         = new ArrayList<>();
        private   List<ParseEl>            __CtrlEl          = new ArrayList<>();
        private   Stack<CtrRunGroup>       __CtrRunGroup     = new Stack<>();
        private   Stack<Object>            __hierarchyRule   = new Stack<>();

        /**
         * Empties the maps, lists and stacks, including buffers saved by pending beforeRule calls,
         * but leaves the error strings and tmpCode as they are; the null check covers a call made
         * inside a nested rule before its buffer was created.
         */
        @Override public void clear() {
            if (__BufVarForRetBuf != null) {
                __BufVarForRetBuf.clear();
            }
            __Var.clear();
            __CtrlCol.clear();
            __CtrlEl.clear();
            __CtrRunGroup.clear();
            __hierarchyRule.clear();
        }

        @Override public void beforeRule() {
            // A null buffer is pushed as is, and afterRule later restores that null.
            __hierarchyRule.push(__BufVarForRetBuf);

            // Вложенное правило начинает с пустого буфера
            __BufVarForRetBuf = null;
        }

        @Override public void afterRule() {
            // Throws EmptyStackException when no beforeRule is pending; the raw cast also accepts
            // the null that beforeRule may have pushed.
            __BufVarForRetBuf = (Map) __hierarchyRule.pop();
        }

        @Override public void beforeCalculate() {
            __ErrMessProc = null;
            __dopErrStr = null;
        }

        @Override public String ErrMessProc() {
            return __ErrMessProc != null ? __ErrMessProc : "";
        }

        @Override public void ErrMessProc(final String value) {
            __ErrMessProc = value;
        }

        @Override public String dopErrStr() {
            return __dopErrStr != null ? __dopErrStr : "";
        }

        @Override public void dopErrStr(final String value) {
            __dopErrStr = value;
        }

        /**
         * Returns the live buffer, so changes made through it are kept; when no buffer exists, the
         * returned empty map is immutable and writing to it throws UnsupportedOperationException.
         */
        @Override public Map<String, String> BufVarForRetBuf() {
            return __BufVarForRetBuf != null ? __BufVarForRetBuf : Collections.emptyMap();
        }

        @Override public String BufVarForRetBuf(final String index) {
            return __BufVarForRetBuf != null ? __BufVarForRetBuf.getOrDefault(index, "") : "";
        }

        /**
         * Creates the buffer on the first write inside a nested rule, so a rule that never writes
         * leaves it null.
         */
        @Override public void BufVarForRetBuf(final String index, final String value) {
            if (__BufVarForRetBuf == null) {
                __BufVarForRetBuf = new HashMap<>();
            }
            __BufVarForRetBuf.put(index, value);
        }

        @Override public String tmpCode() {
            return __tmpCode != null ? __tmpCode : "";
        }

        @Override public void tmpCode(final String value) {
            __tmpCode = value;
        }

        @Override public Map<String, String> Var() {
            return __Var != null ? __Var : Collections.emptyMap();
        }

        @Override public String Var(final String index) {
            return __Var.getOrDefault(index, "");
        }

        @Override public void Var(final String index, final String value) {
            __Var.put(index, value);
        }

        @Override public List<ParseCol> CtrlCol() {
            return __CtrlCol;
        }

        @Override public List<ParseEl> CtrlEl() {
            return __CtrlEl;
        }

        /**
         * Stack.push returns its argument, so the caller holds the same object that later Break
         * calls flag.
         */
        @Override public CtrRunGroup CtrRunGroupLock() {
            return __CtrRunGroup.push(new CtrRunGroup());
        }

        @Override public void CtrRunGroupBreak() {
            if (__CtrRunGroup.size() == 0) {
                throw new RuntimeException("CtrRunGroupBreak() должна вызываться только внутри CtrRunGroup()");
            }

            __CtrRunGroup.peek().isBreak = true;
        }

        @Override public void CtrRunGroupFree() {
            if (__CtrRunGroup.size() == 0) {
                throw new RuntimeException("Несоответствие парности вызовов CtrRunGroup/CtrRunGroupFree");
            }
            __CtrRunGroup.pop();
        }
    }

    /**
     * Keys every store by Thread.currentThread(), so each thread sees its own values through one
     * shared instance. The outer ConcurrentHashMaps handle concurrent access, while each inner
     * map, list and stack is used by one thread. Because those maps reject nulls, setting a null
     * string here throws NullPointerException. A thread's entries remain until that thread calls
     * clear.
     */
    class MultiThread implements ThreadVariable {
        private   final Map<Thread, String>                __ErrMessProc     = new ConcurrentHashMap<>();
        private   final Map<Thread, String>                __dopErrStr       = new ConcurrentHashMap<>();
        private   final Map<Thread, Map<String,String>>    __BufVarForRetBuf = new ConcurrentHashMap<>();
        private   final Map<Thread, String>                __tmpCode         = new ConcurrentHashMap<>();
        private   final Map<Thread, Map<String,String>>    __Var             = new ConcurrentHashMap<>();

        private   final Map<Thread, List<ParseEl>>         __CtrlEl          = new ConcurrentHashMap<>();
        private   final Map<Thread, List<ParseCol>>        __CtrlCol         = new ConcurrentHashMap<>();

        private   final Map<Thread, Stack<CtrRunGroup>>    __CtrRunGroup     = new ConcurrentHashMap<>();
        private   final Map<Thread, List<Object>>          __hierarchyRule   = new ConcurrentHashMap<>();

        // Хранилища, сохраняемые и восстанавливаемые при вложенных правилах
        private   final Object[]                           __hierarchyRuleObject = {
                __BufVarForRetBuf
        };

        /**
         * Removes every entry of the calling thread, including buffers saved by its unfinished
         * nested rules; other threads are not affected.
         */
        @Override public void clear() {
            final Thread thread = Thread.currentThread();
            __ErrMessProc.remove(thread);
            __dopErrStr.remove(thread);
            __BufVarForRetBuf.remove(thread);
            __tmpCode.remove(thread);
            __Var.remove(thread);
            __CtrlEl.remove(thread);
            __CtrlCol.remove(thread);
            __CtrRunGroup.remove(thread);
            __hierarchyRule.remove(thread);
        }

        @Override public void beforeRule() {
            Thread thread = Thread.currentThread();

            // The per-thread list is an ArrayList, which, unlike the outer maps, accepts the null
            // that remove returns when the thread had no buffer.
            List<Object> list = __hierarchyRule.get(thread);
            if (list == null) {
                __hierarchyRule.put(thread, (list = new ArrayList<>()));
            }

            for (Object __obj : __hierarchyRuleObject) {
                // remove both saves the thread's buffer and clears it, so the nested rule starts
                // without a buffer, as in SingleThread.
                list.add(((Map)__obj).remove(thread));
            }
        }

        @Override public void afterRule() {
            Thread thread = Thread.currentThread();

            // Requires a matching beforeRule on this thread: without one the list is null and the
            // loop throws NullPointerException, and an emptied list throws
            // IndexOutOfBoundsException.
            List<Object> list = __hierarchyRule.get(thread);

            for (Object __obj : __hierarchyRuleObject) {
                Object obj = list.remove(list.size() - 1);
                // A null saved value is not put back because ConcurrentHashMap rejects null
                // values; the entry is removed instead.
                if (obj != null) {
                    ((Map)__obj).put(thread, obj);
                } else {
                    ((Map)__obj).remove(thread);
                }
            }
        }

        @Override public void beforeCalculate() {
            final Thread thread = Thread.currentThread();
            __ErrMessProc.remove(thread);
            __dopErrStr.remove(thread);
        }

        @Override public String ErrMessProc() {
            return get(__ErrMessProc, "");
        }

        @Override public void ErrMessProc(final String value) {
            set(__ErrMessProc, value);
        }

        @Override public String dopErrStr() {
            return get(__dopErrStr, "");
        }

        @Override public void dopErrStr(final String value) {
            set(__dopErrStr, value);
        }

        @Override public Map<String, String> BufVarForRetBuf() {
            return get(__BufVarForRetBuf, Collections.emptyMap());
        }

        @Override public String BufVarForRetBuf(final String index) {
            return get(__BufVarForRetBuf, index, "");
        }

        @Override public void BufVarForRetBuf(final String index, final String value) {
            set(__BufVarForRetBuf, index, value);
        }

        @Override public String tmpCode() {
            return get(__tmpCode, "");
        }

        @Override public void tmpCode(final String value) {
            set(__tmpCode, value);
        }

        @Override public Map<String, String> Var() {
            return get(__Var, Collections.emptyMap());
        }

        @Override public String Var(final String index) {
            return get(__Var, index, "");
        }

        @Override public void Var(final String index, final String value) {
            set(__Var, index, value);
        }

        @Override public List<ParseCol> CtrlCol() {
            return getCtrlX(__CtrlCol);
        }

        @Override public List<ParseEl> CtrlEl() {
            return getCtrlX(__CtrlEl);
        }

        @Override public CtrRunGroup CtrRunGroupLock() {
            // The thread's stack is created and stored on its first lock.
            Stack<CtrRunGroup> stack = get(__CtrRunGroup, null);
            if (stack == null) {
                set(__CtrRunGroup, (stack = new Stack<>()));
            }

            return stack.push(new CtrRunGroup());
        }

        @Override public void CtrRunGroupBreak() {
            final Stack<CtrRunGroup> stack = get(__CtrRunGroup, null);
            if (stack == null || stack.size() == 0) {
                throw new RuntimeException("CtrRunGroupBreak() должна вызываться только внутри CtrRunGroup()");
            }

            stack.peek().isBreak = true;
        }

        @Override public void CtrRunGroupFree() {
            final Stack<CtrRunGroup> stack = get(__CtrRunGroup, null);
            // The two checks separate a thread that never locked from one that freed more times
            // than it locked.
            if (stack == null) {
                throw new RuntimeException("CtrRunGroupFree() должна вызываться только после CtrRunGroup()");
            }
            if (stack.size() == 0) {
                throw new RuntimeException("Несоответствие парности вызовов CtrRunGroup/CtrRunGroupFree");
            }
            stack.pop();
        }

        /**
         * ConcurrentHashMap.getOrDefault accepts a null default, which callers use to detect a
         * missing entry.
         */
        private static <T> T get(final Map<Thread, T> map, T defaultValue) {
            return map.getOrDefault(Thread.currentThread(), defaultValue);
        }

        private static <T> void set(final Map<Thread, T> map, T value) {
            map.put(Thread.currentThread(), value);
        }

        /**
         * Two-level lookup, first the thread's map and then the key; a missing map, a missing key
         * or a stored null all give defaultValue.
         */
        private static String get(final Map<Thread, Map<String, String>> storage, final String index, final String defaultValue) {
            Map<String, String> map = get(storage, null);
            if (map != null) {
                String string = map.get(index);
                if (string != null) {
                    return string;
                }
            }
            return defaultValue;
        }

        /**
         * The inner HashMap, unlike the outer map, accepts null keys and values.
         */
        private static void set(final Map<Thread, Map<String, String>> storage, final String index, final String value) {
            Map<String, String> map = get(storage, null);
            if (map == null) {
                set(storage, (map = new HashMap<>()));
            }
            map.put(index, value);
        }

        /**
         * Always returns a stored list, creating it on the first call, so what callers add to the
         * result is seen by later calls.
         */
        private static <T> List<T> getCtrlX(final Map<Thread, List<T>> storage) {
            List<T> list = get(storage, null);
            if (list == null) {
                set(storage, (list = new ArrayList<>()));
            }
            return list;
        }
    }
}
