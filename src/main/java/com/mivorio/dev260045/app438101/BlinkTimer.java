package com.mivorio.dev260045.app438101;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from {@link #start()} until {@link #stop()}:
 * the screens flip their time display with it while playback is paused.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	/**
	 * Reposts itself only while running, so stop() ends the beat even when a tick is already
	 * queued.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if(running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Starts the beat; a timer already running goes on as it was. */
	public void start() {
		if(!running) {
			running = true;
			// The first tick comes one interval after start, not at once.
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
