package com.mx.garralia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ZoomButtonsController;

import com.mx.utils.Log;
import com.mx.utils.ReflectionUtils;

public class MxWebView extends WebView {

	public MxWebView(Context context) {
		super(context);
		mxWebViewInit();
	}

	public MxWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mxWebViewInit();
	}

	public MxWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mxWebViewInit();
	}

	/**
	 * Every constructor runs this step.
	 */
	private void mxWebViewInit() {
		disableZoomControls();
	}

	/**
	 * disable the webview's zoom controls. First the zoom buttons controller is
	 * obtained by reflection and its zoom-in/zoom-out operation is disabled.
	 * Then on old SDK versions the original page zoom buttons are fetched by
	 * reflection and disabled and hidden.
	 */
	private void disableZoomControls() {
		//use reflection to get the zoom buttons controller
		ZoomButtonsController zoom = getZoomBtnControls();
		// The lookup returns null on any failure, and then only the SDK-version step below runs.
		if(null!=zoom){
			// With no zoom listener, taps on the zoom buttons do nothing.
			zoom.setOnZoomListener(null);
			zoom.getZoomControls().setVisibility(View.GONE);
			
			//use system api to disable the zoom-controls
			getZoomControls().setEnabled(false); 
		}

		///disable the fitpage&zoomoverview btns
		if(MxBrowserProperties.SDK_VER<=4){
			Log.v("MxWebView", "disable mZoomOverviewButton");
			disablePageZoomButtons("mZoomOverviewButton");
			
			if(MxBrowserProperties.SDK_VER<=3){
				Log.v("MxWebView", "disable mZoomFitPageButton");
				disablePageZoomButtons("mZoomFitPageButton");
			}		
		}
	}
	
	private void disablePageZoomButtons(String fieldName){
		ImageView btn = null;
		
		try {
			// A failed lookup is logged and leaves btn null, so nothing is changed.
			btn = (ImageView)ReflectionUtils.getFiled(WebView.class, this, fieldName);
		} catch (ReflectionUtils.ReflectionException e) {
			Log.w("MxWebView", "disablePageZoomButtons;"+e);
		}
		
		if(null!=btn){
			btn.setEnabled(false);
			if(null!=btn.getDrawable()){
				// Alpha 0 makes the button invisible while it keeps its place in the layout.
				btn.getDrawable().setAlpha(0);
			}
			
			if(null!=btn.getBackground()){
				btn.getBackground().setAlpha(0);
			}
			
		}
	}
	
	private ZoomButtonsController getZoomBtnControls(){
		ZoomButtonsController zoom = null;
		
		try {
			// Any exception, including a missing method, is swallowed and yields null.
			zoom = (ZoomButtonsController)ReflectionUtils.executeMethod(WebView.class, this, "getZoomButtonsController",
					new Class[0], new Object[0]);
		} catch (Exception e) {
		}
		
		return zoom;
	}
	
	
	public boolean textSelecting(){
		boolean selecting = false;
		try {
			// Returns false when the field cannot be read.
			selecting = (Boolean) ReflectionUtils.getFiled(WebView.class, this, "mShiftIsPressed");
		} catch (ReflectionUtils.ReflectionException e) {
		}
		return selecting;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Logs when the garbage collector reclaims this view.
		Log.i("webview", "====now web view was destory by gc====");
	}
	
	
	
	
}
