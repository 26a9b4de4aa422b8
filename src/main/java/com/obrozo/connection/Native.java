/*
 * Holds one serial port in a static RandomAccessFile opened read-write; each open first closes the
 * earlier port, and an open that throws an IOException returns null.
 */
package com.obrozo.connection;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The serial port: a device file opened for reading and writing.
 */
public class Native {
	private static RandomAccessFile port;

	public static FileDescriptor SerialJNI_open(String path) {
		try {
			SerialJNI_close();
			port = new RandomAccessFile(path, "rw");
			return port.getFD();
		} catch (IOException e) {
			return null;
		}
	}

	public static void SerialJNI_close() {
		if (port != null) {
			try {
				port.close();
			} catch (IOException ignored) {
			}
			port = null;
		}
	}
}
