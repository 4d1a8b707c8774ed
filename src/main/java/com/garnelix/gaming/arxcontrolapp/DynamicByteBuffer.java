package com.garnelix.gaming.arxcontrolapp;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class DynamicByteBuffer extends ByteArrayOutputStream {

	public DynamicByteBuffer() {
		super(1024);
	}

	public DynamicByteBuffer(int size) {
		super(size);
	}

	/**
	 * Drops the first bytes and keeps the rest at the front, for example count 10 and consume(4)
	 * leaves 6 bytes; capacity shrinks to exactly the remaining size.
	 */
	public void consume(int bytes) {
		if (bytes > count) {
			throw new IllegalArgumentException("Can't consume more than remaining bytes");
		}

		// Allocates new buffer with smaller capacity and copies the
		// remaining content.
		ByteBuffer newBuf = ByteBuffer.allocate(count - bytes);
		newBuf.put(Arrays.copyOfRange(buf, bytes, count));

		// Updates the byte array to the new buffer
		buf = newBuf.array();
		count = newBuf.capacity();
	}
}
