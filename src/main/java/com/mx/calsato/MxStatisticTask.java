/*
 * Sends an "online" ping and uploads collected usage records. For STAT_OPEN_ONLINE,
 * doTaskInBackground first inserts a record into the statistics database. It then sends a signed
 * GET to an endpoint chosen by country code. Finally writeFile dumps every database row to a
 * comma-separated text file, zips the statistics directory and, when a network is available, posts
 * the zip as multipart form data and clears the table. Device and version fields are captured once
 * at construction and reused in both the ping query and every exported line.
 */
package com.mx.calsato;

import static com.mx.utils.FileUtils.closeQuietly;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.StatisticsDbWrapper;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.utils.AppUtils;
import com.mx.utils.Compressor;
import com.mx.utils.MD4;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class MxStatisticTask extends MxAsyncTaskRequest {

    private static final String mStatUrlCn = "http://statcn-c.stats.example/phone-1/online?";
    private static final String mStatUrlCom = "http://stat-c.stats.example/phone-1/online?";
    private final String mNavUrlCn = "http://data-android.upload-cn.example/upload.html";
    private final String mNavUrlCom = "http://data-android.upload.example/upload.html";
    private final String STATISTIC_VERSION = "1.2";
    private final String URL_POSTFIX = "YOUR_URL_POSTFIX";
    private final int DEVICE_ID = 1;
    /**
     * Directory that holds the text export and is the source of the zip. The archive itself is
     * written to MX_DATA_DIR plus mUpFileName.
     */
    private static final String mFilePath = MxBrowserProperties.getInstance().
                MX_DATA_STATISTICS_DIR;
    private static final String mUpFileName = "mxstatistics.zip";
    private static final String mUpPathName = MxBrowserProperties.getInstance().MX_DATA_DIR +
                mUpFileName;
    private static final String mSaveFileName = "mxstatistics.txt";
    private static final String mSavePathName = mFilePath + mSaveFileName;

    private final String mImie;
    private final String mVer;
    private final String mLan;
    private final String mLoc;
    private final String mPn;
    private final String mSys;
    private final String mVv;

    private Context mContext;

    /**
     * The fields are read from MxBrowserProperties once, so later reassignment of those static
     * values does not affect a task already built.
     */
    public MxStatisticTask(Context con, Handler handler, int taskId) {
        super(handler, taskId);
        mContext = con;
        mImie = MxBrowserProperties.IMEI;
        mVer = MxBrowserProperties.VERSION_NAME;
        mLan = MxBrowserProperties.LANGUAGE_CODE;
        mLoc = MxBrowserProperties.COUNTRY_CODE;
        mPn = MxBrowserProperties.CHANNEL_ID;
        mSys = MxBrowserProperties.SDK_VER_STRING;
        mVv = STATISTIC_VERSION;
    }

    @Override
    protected void doTaskInBackground() {
        // The status code from sendOnline is ignored, so writeFile runs whether or not the ping
        // succeeded. Any other task id does nothing.
        if (getTaskId() == MxTaskDefine.STAT_OPEN_ONLINE) {
            // Inserted before writeFile reads the table, so this row is part of the same export.
            StatisticsDbWrapper.insert(1, "", 0, ",,1");
            sendOnline();
            writeFile();
        }
    }

    /**
     * Returns the HTTP status code, or -1 when getResponse caught an exception and returned null.
     */
    private int sendOnline() {

        String statUrl = "";
        // A country code of "cn" in any letter case selects the Cn endpoint, and every other code
        // uses the Com endpoint.
        if (MxBrowserProperties.getInstance().
                    getCountryCode().equalsIgnoreCase("cn")) {
            statUrl += mStatUrlCn;
        } else {
            statUrl += mStatUrlCom;
        }

        // vrf is the MD4 of the query URL followed by the postfix
        statUrl += "imie=" + mImie + "&ver=" + mVer + "&lan=" + mLan + "&loc=" + mLoc + "&pn="
                    + mPn + "&sys=" + mSys + "&devid=" + DEVICE_ID +
                    "&vv=" + mVv;

        // The digest covers the endpoint plus all query parameters with URL_POSTFIX appended. The
        // postfix is never sent, and "&vrf=" is added after hashing, so it is not part of the
        // hashed text.
        String vrf = MD4.getMD4(statUrl + URL_POSTFIX);
        statUrl += "&vrf=" + vrf;
        statUrl = statUrl.trim();

        HttpResponse res = getResponse(statUrl);
        int statusCode = -1;
        if (res != null) {
            statusCode = res.getStatusLine().getStatusCode();
        }
        return statusCode;
    }

    /**
     * Any exception while building or executing the request, such as a bad URL or a network error,
     * is printed and turned into a null result.
     */
    private HttpResponse getResponse(String url) {
        HttpResponse res = null;
        try {
            HttpClient httpClient = new MxHttpClient().getMxHttpClient();
            HttpGet m = new HttpGet(url.trim());

            res = httpClient.execute(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public void writeFile() {

        StringBuilder sb = new StringBuilder();
        Cursor c = null;
        try {
            c = StatisticsDbWrapper.getAllEntries();
            // Each row becomes one CRLF-terminated line: the five table columns time, login_state,
            // type_name, type_action and data, then the seven captured device fields. The row
            // inserted at startup has data ",,1", which itself contains commas, so its line splits
            // into 14 comma-separated pieces instead of 12.
            if (c.moveToFirst()) {
                do {
                    String time = c.getString(c.getColumnIndex("time"));
                    int ls = c.getInt(c.getColumnIndex("login_state"));
                    String tn = c.getString(c.getColumnIndex("type_name"));
                    int ta = c.getInt(c.getColumnIndex("type_action"));
                    String da = c.getString(c.getColumnIndex("data"));
                    sb.append(time).append(",").append(ls).append(",").append(tn).append(",")
                            .append(ta).append(",").append(da).append(",")
                            .append(mImie).append(",").append(mVer).append(",")
                            .append(mLan).append(",").append(mLoc).append(",")
                            .append(mPn).append(",").append(mSys).append(",").append(mVv)
                            .append("\r\n");
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // A cursor error stops collecting but still closes the cursor, and the lines built so
            // far are still written out.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        byte[] data = sb.toString().getBytes();

        try {
            // saveToFile opens in append mode, so leftover text in the file is extended rather
            // than replaced.
            saveToFile(data, mSavePathName);

            try {
                // Builds the archive at mUpPathName from the statistics directory.
                Compressor.zip(mUpPathName, mFilePath);
                if (AppUtils.isNetworkAvailable(mContext)) {
                    uploadFile();
                    // Rows are deleted only after uploadFile returns. A failed upload throws a
                    // RuntimeException into the catch below, which skips the delete and keeps the
                    // rows for the next run.
                    StatisticsDbWrapper.deleteAllEntries();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both files are removed on every path. Without a network the records survive only
                // in the database and are exported again on the next run.
                new File(mSavePathName).delete();
                new File(mUpPathName).delete();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveToFile(byte[] data, String filename) throws IOException {

        // The true argument opens the file in append mode.
        FileOutputStream fout = new FileOutputStream(filename, true);
        try {
            fout.write(data);
            fout.flush();
        } finally {
            fout.close();
        }
    }

    @SuppressWarnings("deprecation")
    private void uploadFile() {

        String srcPath = MxBrowserProperties.getInstance().MX_DATA_DIR + mUpFileName;
        String end = "\r\n";
        String twoHyphens = "--";
        HttpURLConnection httpURLConnection = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;
        InputStream is = null;
        try {
            // The body is written as: a boundary line, a Content-Disposition part header, a blank
            // line, the raw zip bytes, a CRLF, then the closing boundary with a trailing "--". The
            // same boundary string must appear in the Content-Type header.
            String boundary = "******";

            String uploadUrl = null;
            if (MxBrowserProperties.getInstance().
                                getCountryCode().equalsIgnoreCase("cn")) {
                uploadUrl = mNavUrlCn;
            } else {
                uploadUrl = mNavUrlCom;
            }
            URL url = new URL(uploadUrl.trim());

            httpURLConnection = new MxHttpClient()
                    .getMxURLConnection(url);
            httpURLConnection.setDoInput(true);
            // 允许输出

            httpURLConnection.setDoOutput(true);
            // 不允许缓存
            httpURLConnection.setUseCaches(false);
            // 使用POST
            httpURLConnection.setRequestMethod("POST");
            // 在开始用HttpURLConnection对象的setRequestProperty()设置,就是生成HTML文件头
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");

            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;"
                    + "boundary=" + boundary);
            // 获取DataOutputStream流
            dos = new DataOutputStream(httpURLConnection.getOutputStream());

            // 文件名
            dos.writeBytes(twoHyphens + boundary + end);
            dos.writeBytes("Content-Disposition: form-data; "
                    + "name=\"file\"; filename=\""
                    + srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\"" + end);
            dos.writeBytes(end);

            fis = new FileInputStream(srcPath);
            byte[] buffer = new byte[8192];
            int count = 0;

            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            fis.close();
            dos.writeBytes(end);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
            dos.flush();
            is = httpURLConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr);
            br.readLine();
            dos.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so writeFile can tell a failed upload from a successful one and keep the
            // database rows.
            throw new RuntimeException(e);
        } finally {
            // Runs on both success and failure, so streams opened before an exception are still
            // closed and the connection is released.
            closeQuietly(fis);
            closeQuietly(dos);
            closeQuietly(is);
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
