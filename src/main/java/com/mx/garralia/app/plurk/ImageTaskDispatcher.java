/*
 * Tracks image URLs waiting for download so the same URL is not listed twice, on a Dispatcher
 * created as "Image Downloader" with TASK_MAX of 5.
 */
package com.mx.garralia.app.plurk;

import java.util.LinkedList;
import java.util.List;

public class ImageTaskDispatcher extends Dispatcher {

	private static final int TASK_MAX = 5;
	/**
	 * save image url download or not to avoid add a same task to queue 
	 */
	private List<String> taskIds = new LinkedList<String>();

	public ImageTaskDispatcher() {
		super("Image Downloader", TASK_MAX);
	}

	/**
	 * Adds the URL only if absent, holding this dispatcher's lock, the same lock
	 * AsyncImageTask.run takes when removing it.
	 */
	public synchronized void invokeLater(String imageUrl) {
		boolean taskExistes = false;
		for (String id : taskIds) {
			if (id.equals(imageUrl)) {
				taskExistes = true;
				break;
			}
		}
		if (!taskExistes) {
			taskIds.add(imageUrl);
		}
	}

	abstract class AsyncImageTask implements Runnable {
		String id;
		AsyncImageTask(String imageUrl) {
			id = imageUrl;
		}
		@Override
		public void run() {
			// The URL is removed only after invoke returns, so a repeat request is not added again
			// until this task finishes.
			invoke(id);
			synchronized (ImageTaskDispatcher.this) {
				for (int i = 0; i < taskIds.size(); i++) {
					if (id.equals(taskIds.get(i))) {
						taskIds.remove(i);
						break;
					}
				}
			}
		}
		abstract void invoke(String imageUrl);
	}
}
