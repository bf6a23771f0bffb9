package com.mx.calsato;

import android.content.Context;
import android.os.Handler;

import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.utils.Log;
import com.mx.veldavex.XmlHandler;
import com.mx.veldavex.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;

public class XmlResourceRequest extends MxAsyncTaskRequest {
    public String mUrl = null;
    Context mContext = null;
    int mResourceId = 0;

    public XmlResourceRequest(Context context, String url) throws MalformedURLException {
        super(MxTaskDefine.XML_RESOURCE_REQUEST);
        mUrl = url;
        mIgnoreIfExist = false;
        mContext = context;
    }
    
    /**
     * This constructor leaves mUrl null, which makes doTaskInBackground read the raw resource
     * mResourceId instead of a URL or file.
     */
    public XmlResourceRequest(Context context, Handler handler, int resourceId) {
        super(handler, MxTaskDefine.XML_RESOURCE_REQUEST);
        mContext = context;
        mResourceId = resourceId;
    }
    
    
    public static void registerXmlHandler(XmlHandler xmlHandler) {
        XmlParser.getInstance().addHandler(xmlHandler);
    }
    
    public static void unregisterXmlHandler(XmlHandler xmlHandler) {
        XmlParser.getInstance().removeHandler(xmlHandler);
    }
    
	@Override
	protected void onPreExecute() {		
	}
	
	@Override
	protected void doTaskInBackground() {
	    try {
	        if (mUrl == null) {
	            // The stream is closed in finally, so it is released even if parsing throws.
	            InputStream ins = mContext.getResources().openRawResource(mResourceId);
	            try {
	                XmlParser.getInstance().parse(ins);
	            } finally {
	                ins.close();
	            }
	        } else if (mUrl.toLowerCase().startsWith("http://")) {
        	    MxHttpClient httpClient = new MxHttpClient();
        	    byte[] b = httpClient.getBody(mUrl);
        	    // A null body, such as from a failed download, is skipped with no parse and no
        	    // notice.
        	    if (b != null) {
        	        XmlParser.getInstance().parse(new ByteArrayInputStream(b));            	        
        	        Log.v("XML_RES", "CONTENT: " + new String(b));
        	    }
        	} else {
        	    FileInputStream fis = new FileInputStream(mUrl);
        	    try {
        	        XmlParser.getInstance().parse(fis);
        	    } finally {
        	        fis.close();
        	    }
        	}
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	@Override
	public boolean tryCancel() {
	    return super.tryCancel();
	}
}
