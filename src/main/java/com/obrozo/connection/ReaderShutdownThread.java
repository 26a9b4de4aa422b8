package com.obrozo.connection;

final class ReaderShutdownThread extends Thread {
	// Stops the log process if one is running
	@Override
	public final void run() {
		// Does nothing without a log process, which is destroyed before its stream closes.
		if (TgStreamReader.consoleLogProcess != null) {
			TgStreamReader.consoleLogProcess.destroy();
			TgStreamReader.closeLogStream(null);
		}
	}
}
