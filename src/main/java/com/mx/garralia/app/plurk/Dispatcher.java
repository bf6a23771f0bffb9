package com.mx.garralia.app.plurk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A fixed pool of named daemon worker threads that run the tasks handed to invokeLater in
 * order of arrival.
 */
public class Dispatcher {

	private final ExecutorService mWorkers;

	public Dispatcher(final String name, int threadCount) {
		mWorkers = Executors.newFixedThreadPool(threadCount, new ThreadFactory() {
			private int mCount = 0;

			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + " " + (++mCount));
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void invokeLater(Runnable task) {
		mWorkers.execute(task);
	}
}
