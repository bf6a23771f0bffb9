/*
 * Pairs JavaScript snippets with Java objects that each script calls back through window.<name>.
 * Each snippet calls a method on the object in its subclass's mWebViewObject, under a name
 * matching that subclass's mJavascriptName. That object forwards the call to a callback interface
 * when one has been set. Subclass fields reuse the base field names, so they hide the base fields
 * rather than fill them, except where AutoFormerWriterJavascriptObject assigns mJavascript
 * directly.
 */
package com.mx.garralia;

import android.webkit.WebView;

public class MxJavascriptFactory {
	protected static final String LOGTAG = "WebViewJavascriptObject";
	
	public static class WebViewJavascriptObject {
		public WebView mCurrentWebView;
		
		public String mJavascriptName;
		
		public String mJavascript;
		
		public Object mWebViewObject ;

	}
	
	/**
	 * javascript for read form
	 *
	 */
	public static class AutoFormerReaderJavascriptObject extends WebViewJavascriptObject {
		private AutoFormerReaderImpl autoFormerReaderImpl;
		
		public String mJavascriptName = "autoFormerReader";
		/**
		 * On each form's submit, builds "name:name," followed by "element:value," for each
		 * element, then returns false so the form is not sent; a form f holding a=1 yields
		 * "f:f,a:1,".
		 */
		public String mJavascript = "javascript: function start()" 
				+ " { var form1=document.forms;"
				+ " for(i=0;i<form1.length;i++)" + " { var x=form1[i];"
				+ " form1[i].onsubmit =(function(xx) { return "
				+ " function() { var tmp=xx.name;" + "tmp=tmp+':'+xx.name+',';"
				+ " for(j=0;j<xx.elements.length;j++)" + " { "
				+ "tmp=tmp+xx.elements[j].name+':'+xx.elements[j].value+',';}"
				+ " window.autoFormerReader.readFormParames(tmp);return false; }})(x);}};start();";
		public Object mWebViewObject = new Object() {
				// The method name must match the script's readFormParames call exactly; nothing is
				// forwarded until setAutoFormerReaderImpl has been called.
				public void readFormParames(String desc) {
					if(null != autoFormerReaderImpl){
						autoFormerReaderImpl.readFormParams(desc);
					}
				}
			};
		
		
		public interface AutoFormerReaderImpl{
			void readFormParams(String description);
		}
		public void setAutoFormerReaderImpl(AutoFormerReaderImpl impl){
			this.autoFormerReaderImpl = impl;
		}
	}
	
	
	public static class AutoFormerWriterJavascriptObject extends WebViewJavascriptObject {
		public String mJavascriptName = "autoFormerWriter";
		/**
		 * Assigns the inherited mJavascript and this field in one statement; the script returns
		 * inside its loop, so only the first form's name reaches writeFormer.
		 */
		public String mJavascrpit = mJavascript = "javascript: function start() { var form1=document.forms; for(i=0;i<form1.length;i++) { var x=form1[i]; "
					+ "var tmp=x.name; window.autoFormerWriter.writeFormer(tmp);return false; }};start();";
		public Object mWebViewObject = new Object() {
				public void writeFormer(String desc) {
					
				}
			};

		
	}
	
	public static class RssWebViewJavascriptObject extends WebViewJavascriptObject {
		private SniffRssImpl sniffRssImpl;
		
		public String mJavascriptName = "rssWebViewJavascriptObject";
		/**
		 * Calls sniffRss with the title and href of each link element whose rel is alternate and
		 * whose type is application/rss+xml.
		 */
		public String mJavascript = "javascript: function start() { " +
					"var objLink=document.getElementsByTagName(\"link\"); for(var j=0;j<objLink.length;j++)" +
							" { "  +
							" if (objLink[j].rel=='alternate' && objLink[j].type=='application/rss+xml') {" +
									"var tmp=objLink[j].title+\":\"+objLink[j].href;" +
							"window.rssWebViewJavascriptObject.sniffRss(objLink[j].title,objLink[j].href);}}};start();";
		public Object mWebViewObject = new Object() {
				public void sniffRss(String name,String url) {
					// A link lacking a title or an href reaches here as null and is dropped.
					if(null != sniffRssImpl&&name!=null&&url!=null){
						sniffRssImpl.sniffRss(name,url);
					}
				}
			};
		public interface SniffRssImpl{
			void sniffRss(String description,String url);
		}
		public void setSniffRssImpl(SniffRssImpl impl){
			this.sniffRssImpl = impl;
		}
	}
	
	
}
