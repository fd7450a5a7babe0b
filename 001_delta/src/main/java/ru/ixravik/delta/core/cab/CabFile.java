/*
 * Lays out a Cabinet archive in one pass. It first encodes the names and sums the file lengths to
 * compute the exact archive size. It then writes a header, one folder record, one record per file
 * and the data blocks into a little-endian buffer of exactly that size. File contents form one
 * uncompressed stream, cut into blocks without regard to file boundaries, with each block written
 * by putData. Limits on file count, block count and total size are checked before the buffer is
 * allocated.
 */
package ru.ixravik.delta.core.cab;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Формирование cab-архива (Microsoft Cabinet) из списка файлов: одна папка без сжатия,
 * данные разбиты на блоки CFDATA по 32 Кб с контрольной суммой {@link Checksum}.
 */
public class CabFile {

	/**
	 * Each size matches the fields written below: the header is 4 signature + 5 * 4 ints + 2
	 * version bytes + 5 * 2 shorts = 36; the folder is 4 + 2 + 2; a file record is 16 bytes before
	 * its name; a block header is 4 + 2 + 2.
	 */
	private static final int HEADER_SIZE = 36;
	private static final int FOLDER_SIZE = 8;
	private static final int FILE_FIXED_SIZE = 16;
	private static final int DATA_HEADER_SIZE = 8;
	private static final int DATA_BLOCK_SIZE = 0x8000;
	private static final short ATTRIBUTE_ARCHIVE = 0x20;
	private static final short ATTRIBUTE_NAME_IS_UTF = 0x80;

	private final List<String> fileNames;
	private final List<byte[]> files;

	/**
	 * @param fileNames - имена файлов внутри архива
	 * @param files - содержимое файлов в том же порядке
	 */
	public CabFile(final List<String> fileNames, final List<byte[]> files) {
		// fileNames must have at least as many entries as files, in matching order, since names
		// are fetched by the index of each file.
		this.fileNames = fileNames;
		this.files = files;
	}

	/**
	 * Содержимое cab-архива
	 */
	public byte[] getCabFile() {
		final int count = files.size();
		final byte[][] names = new byte[count][];
		final boolean[] utf = new boolean[count];
		long total = 0;
		int filesSize = 0;
		for (int i = 0; i < count; i++) {
			final String name = fileNames.get(i);
			// A name with any non-ASCII character is written in UTF-8 and its file record gets the
			// 0x80 attribute. Other names are written as ASCII.
			utf[i] = !StandardCharsets.US_ASCII.newEncoder().canEncode(name);
			names[i] = name.getBytes(utf[i] ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII);
			// The extra byte is the zero terminator written after each name.
			filesSize += FILE_FIXED_SIZE + names[i].length + 1;
			total += files.get(i).length;
		}
		// cFiles and cCFData are 16-bit fields, hence the 0xFFFF limits.
		if (count > 0xFFFF)
			throw new IllegalArgumentException("Слишком много файлов для cab-архива: " + count);

		// Rounds up: files of 40000 and 30000 bytes total 70000, giving ceil(70000 / 32768) = 3
		// blocks.
		final int blocks = (int) ((total + DATA_BLOCK_SIZE - 1) / DATA_BLOCK_SIZE);
		if (blocks > 0xFFFF)
			throw new IllegalArgumentException("Слишком большой объём данных для cab-архива: " + total);
		final int offsetFiles = HEADER_SIZE + FOLDER_SIZE;
		final int offsetData = offsetFiles + filesSize;
		// Summing in long avoids int overflow. An empty file list gives 44 bytes: header plus
		// folder, with no file records or blocks.
		final long cabinetSize = offsetData + (long) blocks * DATA_HEADER_SIZE + total;
		if (cabinetSize > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Слишком большой объём данных для cab-архива: " + total);

		final ByteBuffer buffer = ByteBuffer.allocate((int) cabinetSize).order(ByteOrder.LITTLE_ENDIAN);
		// CFHEADER
		buffer.put(new byte[] {'M', 'S', 'C', 'F'});
		buffer.putInt(0);                      // reserved1
		buffer.putInt((int) cabinetSize);      // cbCabinet
		buffer.putInt(0);                      // reserved2
		buffer.putInt(offsetFiles);            // coffFiles
		buffer.putInt(0);                      // reserved3
		buffer.put((byte) 3);                  // versionMinor
		buffer.put((byte) 1);                  // versionMajor
		buffer.putShort((short) 1);            // cFolders
		buffer.putShort((short) count);        // cFiles
		buffer.putShort((short) 0);            // flags
		buffer.putShort((short) 0);            // setID
		buffer.putShort((short) 0);            // iCabinet
		// CFFOLDER
		buffer.putInt(offsetData);             // coffCabStart
		buffer.putShort((short) blocks);       // cCFData
		buffer.putShort((short) 0);            // typeCompress: без сжатия
		// CFFILE
		final LocalDateTime now = LocalDateTime.now();
		// Packs the date in the DOS style: years since 1980 in the high seven bits, then four bits
		// of month, then five bits of day.
		final short date = (short) (((now.getYear() - 1980) << 9) | (now.getMonthValue() << 5) | now.getDayOfMonth());
		// Seconds are stored halved in five bits, so 59 seconds is written as 29.
		final short time = (short) ((now.getHour() << 11) | (now.getMinute() << 5) | (now.getSecond() / 2));
		int offset = 0;
		for (int i = 0; i < count; i++) {
			final int length = files.get(i).length;
			buffer.putInt(length);             // cbFile
			// The position of this file within the single uncompressed folder stream, which is the
			// sum of the lengths of the files before it.
			buffer.putInt(offset);             // uoffFolderStart
			buffer.putShort((short) 0);        // iFolder
			buffer.putShort(date);
			buffer.putShort(time);
			buffer.putShort(utf[i] ? (short) (ATTRIBUTE_ARCHIVE | ATTRIBUTE_NAME_IS_UTF) : ATTRIBUTE_ARCHIVE);
			buffer.put(names[i]).put((byte) 0);
			offset += length;
		}
		// CFDATA: данные всех файлов подряд, блоками
		final byte[] block = new byte[DATA_BLOCK_SIZE];
		int blockSize = 0;
		// Continuing the 70000-byte example: block one takes 32768 bytes of the first file, block
		// two the remaining 7232 plus 25536 of the second, and block three the last 4464.
		for (byte[] file : files) {
			int position = 0;
			while (position < file.length) {
				final int part = Math.min(file.length - position, DATA_BLOCK_SIZE - blockSize);
				System.arraycopy(file, position, block, blockSize, part);
				position += part;
				blockSize += part;
				if (blockSize == DATA_BLOCK_SIZE) {
					putData(buffer, block, blockSize);
					blockSize = 0;
				}
			}
		}
		// Emits the final partial block. When the total is an exact multiple of 32768 nothing
		// remains here and the block count matches.
		if (blockSize > 0)
			putData(buffer, block, blockSize);
		return buffer.array();
	}

	private static void putData(final ByteBuffer buffer, final byte[] block, final int size) {
		// Size fits 16 bits because a block never exceeds 32768. It is written twice, as
		// compressed and uncompressed size, since no compression is used.
		final byte[] sizes = {(byte) size, (byte) (size >>> 8), (byte) size, (byte) (size >>> 8)};
		// The checksum of the four size bytes becomes the starting value for the checksum over the
		// block data.
		buffer.putInt(Checksum.calculate(block, size, Checksum.calculate(sizes, sizes.length, 0))); // csum
		buffer.put(sizes);                     // cbData, cbUncomp
		buffer.put(block, 0, size);
	}
}
