package ru.ixravik.delta.core.cab;

import java.util.Vector;

/**
 * XOR of the data taken as little-endian 32-bit words; the array and Vector overloads compute the
 * same value.
 */
public final class Checksum {

	/**
	 * Calculate the checksum of a byte array.
	 * @param vector Vector of byte array to checksum
	 * @param length Number of bytes to checksum
	 * @param initial initial checksum value -- normally 0
	 * @return The checksum of the array
	 */
	public static int calculate(Vector<Byte> vector, int length, int initial) {

		byte b1 = (byte) (initial & 0xFF);
		byte b2 = (byte) ((initial >>> 8) & 0xFF);
		byte b3 = (byte) ((initial >>> 16) & 0xFF);
		byte b4 = (byte) ((initial >>> 24) & 0xFF);

		int i = 0;

		//process in multiples of 4
		for (int aligned = (length >>> 2); aligned-- > 0;) {
			//little-endian
			b1 ^= vector.get(i++);
			b2 ^= vector.get(i++);
			b3 ^= vector.get(i++);
			b4 ^= vector.get(i++);
		}

		// Cases fall through on purpose: leftover bytes go to b3, b2, b1 in that order. For length
		// 6, one full word is folded, then b2 ^= byte 4 and b1 ^= byte 5.
		switch (length & 3) //odd nums
		{
			case 3: {
				b3 ^= vector.get(i++);
			}
			case 2: {
				b2 ^= vector.get(i++);
			}
			case 1: {
				b1 ^= vector.get(i++);
			}
			break;
			default:
				break;
		}

		return ((b1 & 0xFF) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16) | ((b4 & 0xFF) << 24));
	}
	
	/**
	 * Calculate the checksum of a byte array.
	 * @param b byte array to checksum
	 * @param length Number of bytes to checksum - NOT length of the array
	 * @param initial initial checksum value -- normally 0
	 * @return The checksum of the array
	 */
	public static int calculate(byte[] b, int length, int initial) {

		byte b1 = (byte) (initial & 0xFF);
		byte b2 = (byte) ((initial >>> 8) & 0xFF);
		byte b3 = (byte) ((initial >>> 16) & 0xFF);
		byte b4 = (byte) ((initial >>> 24) & 0xFF);

		int i = 0;

		//process in multiples of 4
		for (int aligned = (length >>> 2); aligned-- > 0;) {
			//little-endian
			b1 ^= b[i++];
			b2 ^= b[i++];
			b3 ^= b[i++];
			b4 ^= b[i++];
		}

		switch (length & 3) //odd nums
		{
			case 3: {
				b3 ^= b[i++];
			}
			case 2: {
				b2 ^= b[i++];
			}
			case 1: {
				b1 ^= b[i++];
			}
			break;
			default:
				break;
		}

		return ((b1 & 0xFF) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16) | ((b4 & 0xFF) << 24));
	}

}
