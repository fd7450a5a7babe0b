/*
 * Runs a formula in debug mode and keeps its FormulaDebugger in a static map keyed by process id.
 * The static calls that go step by step and read, set or change variables can therefore reach it
 * from later requests. An entry is removed when execute fails or when go leaves the debugger's pos
 * at -1. Variable data passes through a shared ObjectMapper, with access to it serialised.
 */
package ru.ixravik.delta.core.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ixravik.delta.core.MainLogic;

// отладка расчета в асинхронном режиме
class AsyncProcessDebug extends AsyncProcess {
    /**
     * Shared by all debug processes; the synchronized wrapper makes each single get, put and
     * remove atomic.
     */
    private static Map<String, FormulaDebugger> storage = Collections.synchronizedMap(new HashMap<>());
    private static ObjectMapper om = new ObjectMapper();

    private final String formula;

    AsyncProcessDebug(final MainLogic instance, final String formula) {
        // No callback and no template, so nothing runs after completion and no file is renamed.
        super("Отладка", instance, null, null);
        this.formula = formula;
        // The success result is marked as not needing to be read.
        super.needRead = false;
    }

    // расчет в режиме отладки
    @Override
    void execute() throws Exception {
        // The id comes from the report that start stores on the instance before it calls execute.
        final String id = instance.getAsyncProcessReport().getProcessId();
        try {
            FormulaDebugger debugger = new FormulaDebugger(instance);
            // Registered before run so that the id can be looked up while the run is in progress.
            storage.put(id, debugger);
            result = debugger.run(formula);
        } catch (final Exception e) {
            // A failed run removes its debugger; a successful one stays until go finishes it.
            storage.remove(id);
            throw e;
        }
    }

    /**
     * Advances the debugger to pos; the entry is removed whenever pos is -1 afterwards, even if go
     * threw.
     */
    static String go(final String id, final int pos) {
        final FormulaDebugger debugger = storage_get(id);
        try {
            return debugger.go(pos);
        } finally {
            if (debugger.pos == -1)
                storage.remove(id);
        }
    }

    static String var_get(final String id) throws JsonProcessingException {
        return writeValueAsString(storage_get(id).var_get());
    }

    /**
     * vars must be a JSON array of strings; the returned value is serialised back to JSON.
     */
    static String var_set(final String id, final String vars) throws JsonMappingException, JsonProcessingException {
        return writeValueAsString(storage_get(id).var_set(readValue(vars, new TypeReference<List<String>>() {
        })));
    }

    /**
     * vars must be a JSON object mapping strings to strings.
     */
    static void var_change(final String id, final String vars) throws JsonMappingException, JsonProcessingException {
        storage_get(id).var_change(readValue(vars, new TypeReference<Map<String, String>>() {
        }));
    }

    static String print_app(final String id, final String app) throws JsonProcessingException {
        return writeValueAsString(storage_get(id).print_app(app));
    }

    private static synchronized <T> T readValue(final String content, final TypeReference<T> valueTypeRef) throws JsonMappingException,
            JsonProcessingException {
        return om.readValue(content, valueTypeRef);
    }

    private static String writeValueAsString(final Object obj) throws JsonProcessingException {
        // A null value is returned as an empty JSON array.
        if (obj == null)
            return "[]";

        synchronized (om) {
            return om.writeValueAsString(obj);
        }
    }

    /**
     * An unknown or already removed id raises InvalidParameterException.
     */
    private synchronized static FormulaDebugger storage_get(String id) {
        final FormulaDebugger debugger = storage.get(id);
        if (debugger != null)
            return debugger;
        else
            throw new InvalidParameterException("Process not found, id is incorrect");
    }
}
