/*
 * Installs a process-wide uncaught-exception handler that posts a plain-text crash report to
 * MxBrowserProperties.DEFAULT_TRACE_URL and then passes the exception on. register does the
 * install on a new background thread and wraps whatever default handler was already set.
 * uncaughtException turns the stack trace into text, adds app and device properties through
 * reportData and formatReportData, and sends the report with MxHttpClient. It then calls the
 * wrapped handler so the usual crash handling still runs.
 */
package com.mx.lorrivex;

import android.content.Context;
import android.text.format.DateFormat;

import com.mx.garralia.MxBrowserProperties;
import com.mx.calsato.MxHttpClient;
import com.mx.utils.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.client.ClientProtocolException;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static String LOGTAG = "ExceptionHandler";

    /**
     * The default handler that was in place at registration; it receives every exception after the
     * report has been sent.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
        
    // Constructor
    public ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        defaultExceptionHandler = defaultHandler;
    }

    public static void register(final Context context) {
        new Thread() {
            @Override
            public void run() {
        	UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        	if (currentHandler != null) {
        	    Log.d(LOGTAG, "current handler class=" + currentHandler.getClass().getName());
        	}
        	
        	// don't register again if already registered
        	if (!(currentHandler instanceof ExceptionHandler)) {
        	    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(currentHandler));
        	}
            }    
        }.start();
    }
    

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        // The report is sent synchronously on the crashing thread before delegation, and
        // sendReport catches its own failures, so a failed send cannot keep the exception from the
        // wrapped handler.
        sendReport(stacktrace);

        defaultExceptionHandler.uncaughtException(t, e);
    }
    
    private void sendReport(String stacktrace) {
        MxHttpClient httpClient = new MxHttpClient();
        String url = MxBrowserProperties.DEFAULT_TRACE_URL;
        try {
            httpClient.post(url, reportData(stacktrace));
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    private String reportData(String stacktrace){
         return formatReportData(MxBrowserProperties.CURRENT_PACKAGE_NAME,
                        MxBrowserProperties.REVISION,
                        MxBrowserProperties.ANDROID_VERSION,
                        MxBrowserProperties.PHONE_MODEL,
                        MxBrowserProperties.LANGUAGE_CODE,
                        MxBrowserProperties.COUNTRY_CODE,
                        stacktrace
                        );
    }

    /**
     * Builds one "LABEL : value" line per field, each ending in CRLF, with a blank line at the
     * end. Lines follow the printed order, not the parameter order, so PHONE_MODEL comes before
     * ANDROID_VERSION. Revision 12 becomes "PACKAGE_REVISION : 12", and the kk pattern gives the
     * hour on a 24-hour clock.
     */
    private String formatReportData(String package_name, int revision,
                        String androidVersion, String phone_model,
                        String language, String country,
                        String stacktrace){
        StringBuffer sb = new StringBuffer();
        sb
        .append("AT_TIME : ")
        .append(DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()))
        .append("\r\n")
        .append("PACKAGE_NAME : ")
        .append(package_name)
        .append("\r\n")
        .append("PACKAGE_REVISION : ")
        .append(revision)
        .append("\r\n")
        .append("PHONE_MODEL : ")
        .append(phone_model)
        .append("\r\n")
        .append("ANDROID_VERSION : ")
        .append(androidVersion)
        .append("\r\n")
        .append("LANGUAGE: ")
        .append(language)
        .append("\r\n")
        .append("COUNTRY: ")
        .append(country)
        .append("\r\n")
        .append("STACK_TRACE : ")
        .append(stacktrace)
        .append("\r\n")
        .append("\r\n");
        
        return sb.toString();
    }


}
