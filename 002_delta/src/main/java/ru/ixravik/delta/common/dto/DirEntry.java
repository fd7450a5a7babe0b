/*
 * Lombok-generated data holder describing one directory listing entry; the constructor takes
 * entryName, absEntryName, dir, hasDirs in that order.
 */
package ru.ixravik.delta.common.dto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DirEntry {
	
	private static final Logger log = LoggerFactory.getLogger(DirEntry.class);
	
	private String entryName;
	private String absEntryName;
	private boolean dir;
	private boolean hasDirs;

}
