/*
 * Uses the current thread's call stack to name calling methods and source positions, and turns a
 * Throwable's printed trace into a String that can be cut off after a given frame. Index arguments
 * count frames from Thread.getStackTrace, where index 0 is getStackTrace itself. Each wrapper
 * method therefore adds its own frames to the index, and calling from inside another helper
 * changes which frame is reported. The nested output stream collects the printStackTrace bytes and
 * decodes them with the default charset.
 */
package ru.ixravik.delta.base;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

public class StackTrace {
	private static boolean isCharsetUTF8 =  SysUtils.csUTF8.equals(Charset.defaultCharset());
	
	public static String getFuncName(int id) {
		return Thread.currentThread().getStackTrace()[id].getMethodName();
	}
	
	public static String getFuncName() {
		// Index 3 is the method that called this one, because 0 is getStackTrace, 1 is
		// getFuncName(int) and 2 is this wrapper.
		return getFuncName(3);
	}
	
	public static String getFuncNameUpLevel1() {
		return getFuncName(4);
	}
	
	public static String getFuncNameUpLevel2() {
		return getFuncName(5);
	}

	public static String getСallerName(int id) {
		StackTraceElement e = getStackTraceElement(id);
		String className = e.getClassName();
		className = className.substring(className.lastIndexOf('.') + 1);
		
		return String.format("%s.%s(%d)", className, e.getMethodName(), e.getLineNumber());
	}
	
	public static String getСallerName() {
		// Index 5 skips getStackTrace, getStackTraceElement, both getСallerName frames and the
		// direct caller, so it reports the caller's caller as SimpleClass.method(line).
		return getСallerName(5);
	}

	public static String getСallerNameUpLevel1() {
		return getСallerName(6);
	}
	
	public static String getFileLine(int id) {
		return "at " + getStackTraceElement(id);
	}
	
	public static String getFileLine() {
		return getFileLine(4);
	}
	
	public static StackTraceElement getStackTraceElement(int id) {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// An index past the deepest frame is clamped to the last element instead of throwing.
		return st[Math.min(id, st.length - 1)];
	}
	
	public static String getPrintStackTrace(Throwable e, String startWith) {
		StackTraceOutputStream stackTraceOutputStream = new StackTraceOutputStream();
		e.printStackTrace(new PrintStream(stackTraceOutputStream));
		String st = stackTraceOutputStream.toString();

		if (startWith != null) {
			int i = st.indexOf(startWith);
			i = st.indexOf(")", i);
			st = st.substring(0, i + 1);
		}

		return st;
	}
	
	public static String getPrintStackTrace(Throwable e, Class<?> clsName) {
		return getPrintStackTrace(e, clsName, 4);
	}
	
	public static String getPrintStackTrace(Throwable e, Class<?> clsName, int level) {
		String startWith = null;
		if(clsName != null) {
			// With level 4 the frames are getStackTrace, getFuncName, this method, the
			// two-argument overload and then its caller, so the trace is cut at the caller's own
			// method.
			startWith = String.format("%s.%s", clsName.getName(), StackTrace.getFuncName(level));
		}

		return getPrintStackTrace(e, startWith);
	}
	
	public static String getPrintStackTraceUpLevelOne(Throwable e, Class<?> clsName) {
		return getPrintStackTrace(e, clsName, 5);
	}
	
	public static String getPrintStackTrace(Throwable e) {
		return getPrintStackTrace(e, (String) null);
	}

	public static String getPrintStackTrace(String metod) {
		boolean proccess = true;
		String className = StackTrace.class.getName();
		StackTraceElement s[] = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();

		// пропустим первую, на исключение не влияет
		for (int i = 1; i < s.length; i++) {
			String o = s[i].toString();

			// Leading frames of this class and its nested classes are skipped. Later frames are
			// added as tab-indented "at" lines ending in CRLF, up to and including the first one
			// that starts with metod.
			if (proccess) {
				if (o.startsWith(className))
					continue;
				proccess = false;
			}
			sb.append("\tat ").append(o).append("\r\n");
			if (o.startsWith(metod))
				break;
		}

		return sb.toString();
	}
	
	public static String getPrintStackTrace() {
		return getPrintStackTrace("ru.ixravik.delta.core.MainLogic.CalculateM");
	}

	private static class StackTraceOutputStream extends OutputStream {
		private StringBuilder sb = new StringBuilder();
		private int index = 0;
		private byte bytes[] = new byte[1024];
		
		@Override
		public void write(int b) throws IOException {
			if (isCharsetUTF8) {
				// Flushes only before a byte that starts a character, so a multi-byte UTF-8
				// character is not split across chunks. The spare slots leave room for its
				// continuation bytes.
				if(index + 4 >= bytes.length && (b & 0xC0) != 0x80) {
					append();
				}
				
				bytes[index++] = (byte)b;
			} else {
				if(index == bytes.length)
					append();
				bytes[index++] = (byte)b;
			}

		}
		
		@Override
		public String toString() {
			append();
			return sb.toString();
		}
		
		private void append() {
			sb.append(new String(bytes, 0, index, Charset.defaultCharset()));
			index = 0;
 		}
	}

}
