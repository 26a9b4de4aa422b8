package com.obrozo.connection;

/**
 * A thread whose loop ends once it is canceled.
 */
abstract class CancelableThread extends Thread {
	private volatile boolean canceled;
	private volatile boolean running;

	public void cancel() {
		canceled = true;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void markRunning() {
		running = true;
	}
}
