/*
 * Sends an XML string to a server as an HTTP POST and hands the reply to the shared XmlParser.
 * onPreExecute gzips the content, TEA-encrypts it with KEY and Base64-encodes it into
 * mEncryptArray. doTaskInBackground then posts those bytes and, on a 200 reply, undoes the same
 * three steps in reverse, so onPreExecute must have run first. The inner HttpPostGfan stores its
 * client's connection manager in mConnetionManager so tryCancel can shut down a post in flight.
 * The isCancle flag stops a cancelled task from reporting errors to mHandler.
 */
package com.mx.calsato;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gfan.demo.TEA;
import com.mx.garralia.MxBrowserProperties;
import com.mx.braretro.MxActivity;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.utils.Base64;
import com.mx.veldavex.XmlParser;
import com.mx.garralia.app.gfan.GfanAsyncTaskHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParserException;

public class XmlRequestGfan extends MxAsyncTaskRequest {
	
    /**
     * User-Agent header sent with every post, built once from the device, SDK and app version
     * properties joined by slashes and ending in a fixed last segment; the 421 branch below logs a
     * complaint about this header.
     */
    public static final String GFAN_USER_AGERNT = MxBrowserProperties.DEV_MANUFACTURER + "/" + MxBrowserProperties.SDK_VER_STRING + "/" + MxBrowserProperties.VERSION_NAME
        + "/" + MxBrowserProperties.VERSION_CODE + "/681";
	
    /**
     * Both timeouts are in milliseconds, as HttpConnectionParams expects: 10 seconds to connect
     * and 10 seconds of socket silence while reading.
     */
    private static final int CONNECTION_TIME_OUT = 10000; 
	private static final String TAG = "gfan";
	private static final int SO_TIME_OUT = 10000;
	/**
	 * One key serves both directions: the request is encrypted and the reply decrypted with these
	 * same bytes.
	 */
	private static final byte[] KEY;
	static {
	        String key = "TEA_KEY_16_BYTES"; //16字节的key
	        KEY = key.getBytes();
	}
	
	private Handler mHandler;
	private ClientConnectionManager mConnetionManager;
	private boolean isCancle;
	/**
	 * Base64 bytes of the encrypted, gzipped request, filled in by onPreExecute and used unchanged
	 * as the POST body.
	 */
	private byte[] mEncryptArray;
	
	private String mUrl;
	private String mContent;
		
    /**
     * Only stores the target, the XML text and the handler for error messages; nothing is encoded
     * or sent until the task runs.
     */
    public XmlRequestGfan(MxActivity<?> activity, String url, String content, Handler handler) throws MalformedURLException {
        super(MxTaskDefine.GFAN_ASYNC_TASK_ID);
        mUrl = url;
        mContent = content;
        mHandler = handler;
        mIgnoreIfExist = false;
    }

	@Override
    protected void onPreExecute() {		
		Log.i(TAG,"onPreExecute is working/n "+ mContent);			
		String preStr=mContent;			
		try {
		    // request body: gzip, then TEA-encrypt, then Base64
		    ByteArrayOutputStream b = new ByteArrayOutputStream();
		    // The gzip stream is closed before b.toByteArray() is read, because close writes the
		    // gzip trailer; reading earlier would give a truncated archive.
		    GZIPOutputStream out =new GZIPOutputStream(b); 
		    out.write(preStr.getBytes("UTF-8")); 
		    out.flush();
		    out.close();
		    b.close(); 
		    TEA tea = new TEA();
		    // Encryption works on the compressed bytes, and the Base64 step that follows turns the
		    // ciphertext into text-safe bytes for the body.
		    byte[] posEncrypt = tea.encrypt(b.toByteArray(), KEY);
		    byte[] posEncryptBase64 = Base64.encode(posEncrypt);
		    mEncryptArray = posEncryptBase64;
		}catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		}catch (IOException e) {
		    e.printStackTrace();
		}				
	}
	
	@Override
	public void doTaskInBackground() {
	    
	    if (mUrl == null || !mUrl.toLowerCase().startsWith("http://")) {
	        return;
	    }
	    
	    HttpPostGfan client = new HttpPostGfan();
	    HttpEntity entity = null;
	    try {
	        HttpResponse response = client.post(mUrl, mEncryptArray);
            
	        // Only a 200 reply has its body read and parsed; the listed error codes are just
	        // logged, any other code is ignored, and none of them notify mHandler.
	        int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode == 200){      	
	            Log.i(TAG, "the status code is: "+ statusCode);
	        	entity = response.getEntity();
	        	if (entity != null){
	        	    InputStream ins = entity.getContent();
	        	    Reader reader = new InputStreamReader(ins,"UTF-8");
	        	    StringWriter writer = new StringWriter(); char[] buf = new char[100]; 
	        	    int count = 0;
	        	    while ((count=reader.read(buf)) > 0)    writer.write(buf, 0, count);
	        	    writer.close(); ins.close();
	        	    String string=writer.toString();
	        	    System.out.println(string);            	   
	        	    
	                    // response body: Base64, TEA-encrypted, gzipped xml
	                    ByteArrayOutputStream outGzipCompress =new ByteArrayOutputStream(); 
	                    TEA tea = new TEA();
	                    // Undoes the request encoding in reverse order: Base64 decode, TEA decrypt
	                    // with the same KEY, then the gunzip loop below.
	                    byte[] decrypted = tea.decrypt(Base64.decode(string.getBytes("utf-8")), KEY);
                
	                    outGzipCompress.write(decrypted);
	                    GZIPInputStream gzipin = new GZIPInputStream(new ByteArrayInputStream(outGzipCompress.toByteArray()));
	                    ByteArrayOutputStream outInflat =new ByteArrayOutputStream();         
	                    byte[] bufInflat = new byte[4096];              
	                    int c=0;                  
	                    // read returns -1 only at end of stream, so a read of 0 bytes keeps
	                    // looping instead of ending early.
	                    while   ((c=gzipin.read(bufInflat))>=0){            
	                        outInflat.write(bufInflat,0,c);    
	            	    }
	                    String xmlData = new String(outInflat.toByteArray(),"UTF-8");
	                    Log.i(TAG, "Response xml :" + xmlData);
	                    // The result reaches callers only through the handlers registered on the
	                    // XmlParser singleton; this task returns nothing itself.
	                    XmlParser.getInstance().parse(new ByteArrayInputStream(outInflat.toByteArray()));
	        	}
	        } else if (statusCode == 421) {
	            Log.e(TAG, "UserAgent 参数不完整");
	        } else if (statusCode == 422) {
	            Log.e(TAG, "请求xml解析错误");
	        } else if (statusCode == 423) {
	            Log.e(TAG, "请求xml中参数错误");
                } else if (statusCode == 427) {
                    Log.e(TAG, "请求解码错误");
                } else if (statusCode == 500) {
                    Log.e(TAG, "server异常");
                } else if (statusCode == 520) {
                    Log.e(TAG, "db异常");
                }
                
	    }catch(IOException e){
	        // Network failures, timeouts, the shutdown that tryCancel forces, and parse failures
	        // all send MSG_ID_RESPONSE_ERROR in arg1, but only if the task was not cancelled.
	        if (mHandler != null && !isCancle) {
    	        Message msg = mHandler.obtainMessage();
    	        msg.arg1 = GfanAsyncTaskHandler.MSG_ID_RESPONSE_ERROR;
    	        msg.sendToTarget();
	        }
	        e.printStackTrace();
	    }catch(XmlPullParserException e){
	        if (mHandler != null && !isCancle) {
    	        Message msg = mHandler.obtainMessage();
    	        msg.arg1 = GfanAsyncTaskHandler.MSG_ID_RESPONSE_ERROR;
    	        msg.sendToTarget();
	        }
	        e.printStackTrace();
	    } finally {
	        try {
                // consumeContent runs even when reading or parsing failed, so the connection is
                // released back to its manager.
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
	    }
	}
	
	@Override
	public boolean tryCancel() {
	    // The flag is set before shutdown so that the IOException this shutdown raises in
	    // doTaskInBackground is not reported as a response error.
	    isCancle = true;
	    if (mConnetionManager != null) {
	        mConnetionManager.shutdown();
	    }
	    return super.tryCancel();
	}
	
	/**
	 * Makes a new HTTP client for each post; saving its connection manager in the outer field is
	 * what lets tryCancel reach it.
	 */
	private class HttpPostGfan {
		
		private HttpClient http;

		public HttpResponse post(String url, byte[] content)
				throws ClientProtocolException, IOException{
		    
		    http = new MxHttpClient().getMxHttpClient();		    
		    mConnetionManager = http.getConnectionManager();
			HttpPost request = this.initHttpPost(url, http);
			request.setEntity(new ByteArrayEntity(content));
			return http.execute(request);
		}
		
		private HttpPost initHttpPost(String url, HttpClient http){
			HttpPost request = new HttpPost(url);
			// These settings go on the client, not the request, but the client is new for each
			// post, so they affect only this request.
			http.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
			http.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, CONNECTION_TIME_OUT);
			http.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, SO_TIME_OUT);

			request.setHeader("Accept",
			"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			request.setHeader("User-Agent", GFAN_USER_AGERNT);
			request.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
			return request;
		}
	}
}
