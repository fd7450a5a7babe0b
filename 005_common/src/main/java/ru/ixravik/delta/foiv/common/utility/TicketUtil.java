/*
 * Builds and parses ticket ids of the form strId-itv-DIR. makeId joins three parts with hyphens,
 * and the getters and matchers split an id back through getPartTid and compare one part exactly.
 */
package ru.ixravik.delta.foiv.common.utility;

public class TicketUtil {
		
		static final int STRID = 0;
		static final int ITVID = 1;
		static final int ITVDIR = 2;
		
		private TicketUtil() {};
		
		public static String makeId(String strId, String foivItv, String itvDir) {
			// For example, makeId("12", "7", "in") gives "12-7-IN". A null itvDir throws
			// NullPointerException, and a hyphen inside any part stops getPartTid from splitting
			// the id back.
			return strId + "-" + foivItv + "-" + itvDir.toUpperCase();
		}
		public static boolean isMatchStrId(String tid, String strId) {
			String part = getStrId(tid);
			return part != null && part.equals(strId);
		}
		public static String getStrId(String tid) {
			return getPartTid(tid, STRID);
		}
		public static boolean isMatchItv(String tid, String itv) {
			String part = getItv(tid);
			return part != null && part.equals(itv);
		}
		public static String getItv(String tid) {
			return getPartTid(tid, ITVID);
		}
		public static boolean isMatchItvDir(String tid, String itvdir) {
			String part = getItvDir(tid);
			// Ids built by makeId hold the direction in upper case, and equals is case-sensitive,
			// so "in" never matches "12-7-IN".
			return part != null && part.equals(itvdir);
		}
		public static String getItvDir(String tid) {
			return getPartTid(tid, ITVDIR);
		}
		private static String getPartTid(String tid, int part) {
			if (tid == null || tid.isBlank())
				return null;
			
			String[] split = tid.split("-");
			// split drops trailing empty pieces, so "A-B-" gives two pieces and null, and
			// "A-B-C-D" gives four pieces and also null.
			if (split.length != 3)
				return null;
			
			switch(part) {
					case 0,1,2:
						return split[part];
			}
			
			// Only indexes outside 0..2 reach here.
			return null;
		}

	
	
}
