/*
 * Collects strings into ListFC lists: one list per thread hierarchy id when
 * MainLogicMultiThreads.isMultiThreads() is true, or a single list otherwise. In multithreaded
 * mode every access is synchronized on the shared multiThreads object. get, size and clear cover
 * each entry whose key starts with the caller's hierarchy id, so a caller also sees values added
 * under ids that extend its own. Lists are created from supplierTempPath when first needed; merged
 * lists from get are kept until clear, and detach hands a list over and removes it from the store.
 */
package ru.ixravik.delta.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import ru.ixravik.delta.base.ListFC;

class ThreadList {
	private final MainLogicMultiThreads multiThreads;
	private final Supplier<File> supplierTempPath;
	/**
	 * Ordered by the comparator set up in add.
	 */
	private SortedMap<String, ListFC> storageMT; // hierarchy
	private ListFC storageST;
	/**
	 * Runs parallel to tempListKeys: index i of each belongs to the same merged list that
	 * get(false) built, so clear can close it later.
	 */
	private final List<ListFC> tempListFC = new ArrayList<ListFC>();
	private final List<String> tempListKeys = new ArrayList<String>();

	void add(final String value) {
		if (MainLogicMultiThreads.isMultiThreads())
			synchronized (multiThreads) {
				if (storageMT == null)
					storageMT = new TreeMap<String, ListFC>(new Comparator<String>() {
						@Override
						public int compare(String o1, String o2) {
							// major;minor;minor ...
							String[] d1 = o1.split(";");
							String[] d2 = o2.split(";");
							// Compares the ';'-separated parts as integers, so "1;10" sorts after
							// "1;9". When one key is a prefix of the other, the longer sorts
							// first: "1;2" comes before "1". A non-numeric part throws
							// NumberFormatException.
							for (int index = 0; index < d1.length; index += 1) {
								if (index == d2.length)
									return -1; // о1 длиннее
								int i1 = Integer.parseInt(d1[index]);
								int i2 = Integer.parseInt(d2[index]);
								if (i1 < i2)
									return -1;
								if (i1 > i2)
									return 1;
							}
							return d2.length - d1.length;
						}
					});
				// The hierarchy id is read inside the lock on every call.
				String threadId = multiThreads.getHierarchy();
				ListFC list = storageMT.get(threadId);
				if (list == null)
					storageMT.put(threadId, list = new ListFC(supplierTempPath.get()));
				list.add(value);
			}
		else {
			if (storageST == null)
				storageST = new ListFC(supplierTempPath.get());
			storageST.add(value);
		}
	}

	List<String> get() {
		return get(false);
	}

	/**
	 * Each path of get(true) returns a ListFC, so the cast holds.
	 */
	ListFC detach() {
		return (ListFC) get(true);
	}

	void clear() {
		if (MainLogicMultiThreads.isMultiThreads()) {
			synchronized (multiThreads) {
				if (storageMT != null) {
					String threadId = multiThreads.getHierarchy();
					for (Iterator<Map.Entry<String, ListFC>> it = storageMT.entrySet().iterator(); it.hasNext();) {
						Map.Entry<String, ListFC> entry = it.next();
						// Closes and drops every list whose key starts with the caller's id, then
						// does the same for merged lists remembered by get.
						if (entry.getKey().indexOf(threadId) == 0) {
							it.remove();
							entry.getValue().close();
						}
					}
					// Walks backwards so removals do not shift indices not yet visited.
					for (int i = tempListFC.size() - 1; i >= 0; i--)
						if (tempListKeys.get(i).indexOf(threadId) == 0) {
							tempListKeys.remove(i);
							tempListFC.remove(i).close();
						}
				}
			}
		} else if (storageST != null) {
			storageST.close();
			storageST = null;
		}
	}

	int size() {
		if (MainLogicMultiThreads.isMultiThreads()) {
			synchronized (multiThreads) {
				if (storageMT == null)
					return 0;
				int size = 0;
				String threadId = multiThreads.getHierarchy();
				for (Map.Entry<String, ListFC> entry : storageMT.entrySet()) 
					if (entry.getKey().indexOf(threadId) == 0) 
						size += entry.getValue().size();
				return size;
			}
		} else {
			if (storageST != null)
				return storageST.size();
		}
		return 0;
	}

	/**
	 * When the caller's own entry is the only one, that stored list is returned directly, and
	 * detach empties the map only after the return value is taken.
	 */
	private List<String> get(boolean detach) {
		if (MainLogicMultiThreads.isMultiThreads()) {
			synchronized (multiThreads) {
				if (storageMT != null) {
					String threadId = multiThreads.getHierarchy();
					if (storageMT.size() == 1 && storageMT.containsKey(threadId)) {
						try {
							return storageMT.get(threadId);
						} finally {
							if (detach)
								storageMT.clear();
						}
					}
					// Otherwise the matching lists are copied into one new list; detach removes
					// and closes the sources, while a plain get records the merged list for clear.
					ListFC list = null;
					for (Iterator<Map.Entry<String, ListFC>> it = storageMT.entrySet().iterator(); it.hasNext();) {
						Map.Entry<String, ListFC> entry = it.next();
						if (entry.getKey().indexOf(threadId) == 0) {
							if (list == null) {
								list = new ListFC(supplierTempPath.get());
								if (!detach) {
									tempListFC.add(list);
									tempListKeys.add(threadId);
								}
							}
							list.addAll(entry.getValue());
							if (detach) {
								it.remove();
								entry.getValue().close();
							}
						}
					}
					if (list != null)
						return list;
				}
			}
		} else {
			if (storageST != null)
				try {
					return storageST;
				} finally {
					if (detach)
						storageST = null;
				}
		}
		// With nothing stored, detach returns ListFC.EMPTY_LIST to satisfy its ListFC type.
		return detach ? ListFC.EMPTY_LIST : Collections.emptyList();
	}

	protected ThreadList(final MainLogicMultiThreads multiThreads, final Supplier<File> supplierTempPath) {
		this.multiThreads = multiThreads;
		this.supplierTempPath = supplierTempPath;
	}
}
