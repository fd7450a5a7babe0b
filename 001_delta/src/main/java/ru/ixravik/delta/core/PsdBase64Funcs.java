/*
 * Encodes or decodes Base64 between strings and files. Each of the four entry points takes a
 * parameter list whose first element is the source and whose second is the destination. encode and
 * decode each supply a Coder that wraps either the output in a Base64 encoder or the input in a
 * Base64 decoder, and code copies bytes from the source through that wrapper to the destination. A
 * side is treated as a file when the file-only variant is used or when its argument starts with
 * the file prefix; otherwise the string is converted with cp1251. When the output goes to a file,
 * the call returns an empty string.
 */
package ru.ixravik.delta.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.List;

import ru.ixravik.delta.base.SysUtils;

//Функции кодировки/декодировки в Base64
class PsdBase64Funcs {

	/**
	 * Marks an argument as a file name; the prefix is removed before the name is converted to the
	 * platform form.
	 */
	private static final String FILE_PREFIX = "$file$";
	private static final String CHARSET_NAME = "cp1251";

	static String doBase64Make(List<String> pars) {
		return encode(pars, false);
	}

	static String doBase64MakeFile(List<String> pars) {
		return encode(pars, true);
	}

	static String doBase64Load(List<String> pars) {
		return decode(pars, false);
	}

	static String doBase64LoadFile(List<String> pars) {
		return decode(pars, true);
	}

	/**
	 * Each implementation wraps exactly one side and passes the other through unchanged, so one
	 * copy loop serves both directions.
	 */
	private interface Coder {
		OutputStream wrapOutput(OutputStream out);
		InputStream wrapInput(InputStream in);
	}

	private static String encode(List<String> pars, boolean isFileOnly) {
		return code(pars, isFileOnly, new Coder() {

			@Override
			public OutputStream wrapOutput(OutputStream out) {
				return Base64.getEncoder().wrap(out);
			}

			@Override
			public InputStream wrapInput(InputStream in) {
				return in;
			}

		});
	}

	private static String decode(List<String> pars, boolean isFileOnly) {
		return code(pars, isFileOnly, new Coder() {

			@Override
			public OutputStream wrapOutput(OutputStream out) {
				return out;
			}

			@Override
			public InputStream wrapInput(InputStream in) {
				return Base64.getDecoder().wrap(in);
			}

		});
	}

	/**
	 * pars needs at least two elements. The input file must exist and be a regular file, while the
	 * output file is created or overwritten by FileOutputStream.
	 */
	private static String code(List<String> pars, boolean isFileOnly, Coder coder) {
		String sarg1 = pars.get(0);
		String sarg2 = pars.get(1);
		File inFile = null;
		if (isFileOnly || sarg1.startsWith(FILE_PREFIX)) {
			String fileName = SysUtils
					.getCrossPlatformFileName(isFileOnly ? sarg1 : sarg1.substring(FILE_PREFIX.length()));
			inFile = new File(fileName);
			if (!inFile.exists() || !inFile.isFile())
				throw new IllegalArgumentException("Файл не найден: " + fileName);
		}
		File outFile = null;
		if (isFileOnly || sarg2.startsWith(FILE_PREFIX)) {
			String outFileName = SysUtils
					.getCrossPlatformFileName(isFileOnly ? sarg2 : sarg2.substring(FILE_PREFIX.length()));
			outFile = new File(outFileName);
		}
		// try-with-resources skips a null resource, so for string input only the wrapped
		// byte-array stream is closed.
		try (InputStream inputStream = (inFile != null ? new FileInputStream(inFile) : null);
				InputStream in = coder.wrapInput(inputStream != null ? new BufferedInputStream(inputStream)
						: new ByteArrayInputStream(sarg1.getBytes(CHARSET_NAME)))) {
			OutputStream stream = null;
			// Closing out at the end of this block flushes the buffer and, when encoding, makes
			// the encoder write its final padding, so stream holds complete data only after the
			// block ends.
			try (OutputStream out = coder
					.wrapOutput(
							new BufferedOutputStream(outFile != null ? new FileOutputStream(outFile)
									: (stream = new ByteArrayOutputStream())))) {
				// For string input the buffer is the string length capped at 8192: "abc" gives 3
				// bytes. An empty string gives a zero-length buffer, read returns 0, the loop
				// stops and the result is empty.
				byte[] buf = new byte[(inFile != null ? 8192 : Math.min(sarg1.length(), 8192))];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
			}
			// stream stays null only when the output went to a file.
			if (stream == null)
				return "";
			return ((ByteArrayOutputStream) stream).toString(CHARSET_NAME);
		} catch (IOException e) {
			// Any IOException is rethrown as IllegalArgumentException naming both the source and
			// the destination.
			throw new IllegalArgumentException(
					"Ошибка кодирования (base64) данных из" + (inFile != null ? " файла \"" + inFile.getPath() + "\"" : " строки")
							+ (outFile != null ? " в файл \"" + outFile.getPath() + "\"" : " в строку"),
					e);
		}
	}

}
