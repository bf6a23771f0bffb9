/*
 * Callback contract for two market events, a drawable finishing loading and a response error, plus
 * two consecutive message id constants named after them.
 */
package com.mx.garralia.app.gfan;

public interface GfanAsyncTaskHandler {
	
	public static final int MSG_ID_LOAD_DRAWABLE_FINISH = 0x800000;
	public static final int MSG_ID_RESPONSE_ERROR = MSG_ID_LOAD_DRAWABLE_FINISH + 1;
	
	public void onLoadDrawableFinished();
	public void onResponseError();

}
