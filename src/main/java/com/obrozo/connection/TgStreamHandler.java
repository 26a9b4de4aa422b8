package com.obrozo.connection;

/**
 * Receives what a TgStreamReader reads: connection states, recording errors, bad packets and
 * data rows (code, value, and an object such as EEGPower where the row carries one).
 */
public interface TgStreamHandler {
	void onStatesChanged(int state);

	void onRecordFail(int error);

	void onChecksumFail(byte[] payload, int length, int checksum);

	void onDataReceived(int dataType, int data, Object obj);
}
