package com.obrozo.connection;

/**
 * A thread whose loop ends once it is canceled.
 */
abstract class CancelableThread extends Thread {
	private volatile boolean canceled;

	public void cancel() {
		canceled = true;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** Called as the loop starts; Thread.isAlive already tells whether it runs, so nothing is kept. */
	public void markRunning() {
	}
}
