/*
 * Repeats doWork on its own thread until stopThread clears running, sleeping in 20 ms steps while
 * paused. Once requested, a yield follows every doWork. stopThread waits up to five seconds for
 * the loop to end, then interrupts if the thread is still alive.
 */
package com.ralvevo.themepark;

public abstract class LoopThread extends Thread {
	private volatile boolean running = false;
	private volatile boolean paused = false;
	private boolean yieldRequested = false;

	@Override
	public void start() {
		// Set before the thread starts so that the run loop's first check sees true.
		this.running = true;
		super.start();
	}

	@Override
	public void run() {
		while (this.running) {
			if (this.paused) {
				try {
					Thread.sleep(20); // スリープ状態
				} catch (InterruptedException ex) {}
			} else {
				doWork();

				if (this.yieldRequested) this.yield();
			}
		}
	}

	protected abstract void doWork();

	public final void requestYield() {
		this.yieldRequested = true;
	}

	public final void setThreadName(String name) {
		this.setName(name);
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	public final void stopThread(boolean interrupt) {
		this.running = false;

		if (interrupt) this.interrupt();

		try {
			this.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (this.isAlive()) this.interrupt();
	}
}
