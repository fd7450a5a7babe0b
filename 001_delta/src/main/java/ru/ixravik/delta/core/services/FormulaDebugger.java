/*
 * Steps through one formula evaluation in one MainLogic instance, with two threads taking part.
 * run evaluates the formula on one thread, and each go call from another thread lets evaluation
 * continue to the next requested breakpoint, then returns a JSON snapshot of position, parameters,
 * result and watched variables. The evaluating thread calls ready with its parsed elements, then
 * calls stopped at each breakpoint. The two semaphores pass control back and forth: go blocks
 * until stopped has published a DataResult, and stopped blocks until the next go. Breakpoints can
 * only move forward through the element list, because each search resumes after the last element
 * found.
 */
package ru.ixravik.delta.core.services;

import com.google.gson.Gson;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import ru.ixravik.delta.base.SysUtils;
import ru.ixravik.delta.core.MainLogic;
import ru.ixravik.delta.core.StoreDataModel;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.engine.ElementFunction;

/**
 *  Пошаговое вычисление формулы в экземпляре MainLogic с остановками в точках останова
 * */
public class FormulaDebugger {
	private static Gson gson = new Gson();
	private final MainLogic instance;
	/**
	 * start lets the evaluating thread continue and stop lets go return; ready drains the initial
	 * permit of each, so the first wait on either blocks.
	 */
	private final Semaphore start = new Semaphore(1);
	private final Semaphore stop = new Semaphore(1);
	private final AtomicReference<List<Element>> elements = new AtomicReference<>(null);
	/**
	 * Index just past the last breakpoint found; go searches only from here.
	 */
	private int elementIndex = 0;

	/**
	 * Volatile so the position written in go is visible to the evaluating thread.
	 */
	public volatile int pos = -1;
	private final AtomicReference<DataResult> dataResult = new AtomicReference<>(null);
	private List<String> varList = new ArrayList<>();

	String go(int pos) { // pos==-1 не остановка
		// Until ready has stored the elements, poll every 100 ms until a thread waits on start,
		// which means evaluation is parked in ready.
		if (!running()) {
			while (!ready()) {
				SysUtils.sleep(100);
			}
		}
		if (pos != -1) {
			List<Element> elements = this.elements.get();
			boolean found = false;
			// E.g. with functions at positions 3 and 7 at indexes 0 and 2, go(7) sets elementIndex
			// to 3, so a later go(3) finds nothing and throws.
			for (int index = elementIndex; index < elements.size(); index++) {
				Element element = elements.get(index);
				if (element instanceof ElementFunction) {
					ElementFunction elementFunction = (ElementFunction) element;
					if (elementFunction.getPos() == pos) {
						found = true;
						elementIndex = index + 1; // next
						break;
					}
				}
			}
			if (!found)
				throw new InvalidParameterException("Не найдена точка останова");

		}
		this.pos = pos;
		start.release();
		stop.acquireUninterruptibly();
		// The Gson instance is static and shared by every debugger, so serialization locks on it.
		synchronized (gson) {
			return gson.toJson(dataResult.get());
		}
	}

	Set<String> var_get() {
		Map<String, String> colMap = instance.getDataModel().getVars();
		return colMap != null ? colMap.keySet() : null;
	}

	/**
	 * The list is kept so that each later stopped call also snapshots these variables; the
	 * returned map holds their current values.
	 */
	Map<String, String> var_set(List<String> var) {
		Map<String, String> result = new HashMap<>(var.size());
		varList = var;
		for(String name : var) {
			result.put(name, instance.getVar(name));
		}
		return result;
	}

	void var_change(Map<String, String> map) {
		for (Map.Entry<String, String> var : map.entrySet()) {
			instance.setVar(var.getKey(), var.getValue());
		}
	}

	/**
	 * Flattens the code map into one line per keyr/str pair, e.g. keyr A, str 1 and columns c1=x,
	 * c2=y give "A\1\c1=x;c2=y;"; returns null when the application has no code map.
	 */
	List<String> print_app(String app) {
		StoreDataModel.StoreCodeMap codeMap = instance.getDataModel().getCodeMap(app);
		if (codeMap != null) {
			List<String> result = new ArrayList<>();

			// keyr -> str -> col
			for (Map.Entry<String, Map<String, Map<String, String>>> keyrMapEntry : codeMap.entrySet()) {
				for (Map.Entry<String, Map<String, String>> strMapEntry : keyrMapEntry.getValue().entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append(keyrMapEntry.getKey()).append('\\').append(strMapEntry.getKey()).append('\\');
					for (Map.Entry<String, String> colMapEntry : strMapEntry.getValue().entrySet()) {
						sb.append(colMapEntry.getKey()).append('=').append(colMapEntry.getValue()).append(';');
					}
					result.add(sb.toString());

				}
			}
			return result;
		}
		return null;
	}

	String run(String formula) throws InterruptedException {
		instance.debugger = this;
		// Evaluate runs on this thread; the final stopped call with -1 releases stop without
		// waiting, so a pending go returns the final result.
		stopped(-1, null, instance.Evaluate(formula));
		return dataResult.get().result;
	}

	private boolean ready() {
		int queueLength = start.getQueueLength();
		return queueLength != 0;
	}

	public void ready(List<Element> elements) throws InterruptedException {
		this.elements.set(elements);
		start.acquireUninterruptibly();
		stop.acquireUninterruptibly();
		// Blocks until go releases start.
		start.acquire(); // ждём разрешения из go()
	}

	public boolean running() {
		return elements.get() != null;
	}

	public void stopped(int pos, List<String> param, String result) throws InterruptedException {
		// Also resets this.pos to the position of this stop.
		this.dataResult.set(new DataResult(this.pos = pos, param, result, var_set(varList)));
		stop.release();
		// в точке останова ждём следующего вызова go()
		if (pos != -1) {
			start.acquire();
		}
	}

	FormulaDebugger(final MainLogic instance) {
		this.instance = instance;
	}

	/**
	 * Field names become the JSON keys of the go response.
	 */
	private class DataResult { // для GSON
		private final int pos;
		private final List<String> param;
		private final String result;
		private final Map<String, String> var;

		private DataResult(final int pos, final List<String> param, final String result, final Map<String, String> var) {
			this.pos = pos;
			this.param = param;
			this.result = result;
			this.var = var;
		}
	}

}
