package com.obrozo.connection;

/**
 * Parses the first length bytes of buffer; the result is 1 for a valid packet, -2 for a checksum
 * failure, 0 when no packet completed and -3 when length exceeds the buffer.
 */
public interface StreamParser {
	int parse(byte[] buffer, int length);
}
