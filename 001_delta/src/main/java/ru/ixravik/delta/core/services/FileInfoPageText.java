/*
 * Serves a text file page by page by line number, reading only the requested byte range. The
 * constructor scans the whole file once and records the byte position of every '\n' plus the end
 * of file. getFilePart uses those positions to seek in a RandomAccessFile opened on first use and
 * kept open until close. A scan failure is stored and rethrown on each page request.
 */
package ru.ixravik.delta.core.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.ContentType;
import ru.ixravik.delta.base.SysUtils;

public class FileInfoPageText implements FileInfoPage {

	private static final Logger log  = LoggerFactory.getLogger(FileInfoPageText.class);
	private static final int AVERAGE_LINE_LENGTH = 80;
	private static final int MIN_LINE_COUNT = 128;
	private static final int BUFFER_SIZE = 100 * 1024;

	private final String fileId;
	private final File file;
	private final String fileName;
	private final ContentType contentType;
	private final Charset charset;
	
	/**
	 * offset[k] is the byte position where line k+1 ends; size is how many slots are used.
	 */
	private int[] offset;
	private int size = 0;

	private RandomAccessFile randomAccessFile;
	private byte[] bytes;
	private String error;

	public FileInfoPageText(final String fileId, final File file, final String fileName, final ContentType contentType, final Charset charset) {
		this.fileId = fileId;
		this.file = file;
		this.fileName = fileName;
		this.contentType = contentType;
		this.charset = charset;
		calculate();
	}

	/**
	 * Создать страничное представление XML файла
	 * 
	 * @param fileId ID файла
	 * @param filePath путь к файлу;
	 * @param fileName имя файла;
	 * @return страничное представление файла в формате XML
	 */
	public static FileInfoPageText createXml(final String fileId, final String filePath, final String fileName) {
		return new FileInfoPageText(fileId, new File(filePath), fileName, ContentType.TEXT_PLAIN, SysUtils.csWindows1251);
	}

	@Override
	public String getFilePart(final int line, final int count) throws IOException {
		check(line, count);
		
		if(error != null) {
			throw new InvalidParameterException(error);
		}
		
		// An empty or failed scan, or a line past the end, gives an empty string.
		if(size == 0 || line > size) {
			return "";
		}

		if(randomAccessFile == null) {
			randomAccessFile = new RandomAccessFile(file, "r");
		}

		//индексация строк с единицы..., а кэш файла индексируется с нуля
		int pos = line == 1 ? 0 : offset[(line-1)-1];
		int length = offset[Math.min(size, (line+count)-1)-1] - pos;
		if(length == 0) {
			return "";
		}
		
		randomAccessFile.seek(pos);
		if(bytes == null || bytes.length < length) {
			// The buffer is reused across calls and is never smaller than 80 bytes.
			bytes = new byte[Math.max(AVERAGE_LINE_LENGTH, length)];
		}
		randomAccessFile.read(bytes, 0, length);
		
		//Windows перенос строки \r\n, перенос строки Linux \n
		if(bytes[length-1] == '\r') { //перенос
			length--;
		}
		if(bytes[0] == '\n') {
			pos = 1;
			length --;
		}
		else {
			pos = 0;
		}
		
		return new String(bytes, pos, length, charset);
	}

	@Override
	public void close() {
		if(randomAccessFile != null) {
			try {
				randomAccessFile.close();
			}
			catch(IOException e) {
				//игнорируем
			}
			randomAccessFile = null;
		}
	}

	@Override
	public String getFileId() {
		return fileId;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public ContentType getContentType() {
		return contentType;
	}

	public int getSize() {
		return size;
	}

	private void calculate() {
		// The first capacity guesses 80 bytes per line, with at least 128 slots.
		offset = new int[Math.max(((int)file.length()) / AVERAGE_LINE_LENGTH, MIN_LINE_COUNT)];
		log.debug("Start calculate: {}", fileName);
		try(InputStream inputStream = new FileInputStream(file);) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int pos = 0,readed;
			while((readed = inputStream.read(buffer)) > 0) {
				for(int i=0;i<readed;i++) {
					if(buffer[i]=='\n') {
						add(pos, false);
					}
					pos++;
				}
			}
			// The end of file is added as a last line end unless the file is empty, since unused
			// slots hold 0. size == offset.length is tested first so offset[size] is never read
			// past the array. A file ending in a newline thus gets one more, empty, line.
			if(size == offset.length || offset[size] != pos) {
				add(pos, true);
			}
		}
		catch(Throwable e) {
			// The message is kept instead of thrown, so construction does not fail on a read
			// error.
			error = e.getMessage();
			log.error(error);
		}
		finally {
			log.debug("Stop calculate");
		}
	}

	private void add(int pos, boolean single) {
		if(size == offset.length) {
			// Grows fourfold during the scan, and by one slot for the final end-of-file entry.
			offset = Arrays.copyOf(offset, single ? offset.length + 1 : offset.length << 2);
		}
		offset[size++] = pos;
	}

}
