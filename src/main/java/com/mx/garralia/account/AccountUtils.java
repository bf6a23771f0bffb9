package com.mx.garralia.account;

import com.mx.calsato.MxHttpClient;
import com.mx.utils.Base64;
import com.mx.utils.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.protocol.HTTP;

/**
 * Helpers for the avatar upload: the picture as a data URI and a form POST to the account server.
 */
public class AccountUtils {

    private static final String LOGTAG = "AccountUtils";

    /**
     * The file as a "data:" URI, its type guessed from its name. Null when it cannot be read.
     */
    public static String getDataURI(String filePath) {
        try {
            File file = new File(filePath);
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            String type = URLConnection.guessContentTypeFromName(filePath);
            return "data:" + (type == null ? "application/octet-stream" : type) + ";base64,"
                    + getBase64ContentFromByte(data);
        } catch (IOException e) {
            Log.e(LOGTAG, "getDataURI " + filePath + ": " + e);
            return null;
        }
    }

    /**
     * POSTs the parameters as a UTF-8 form and returns the response body, or null when the
     * request fails or the answer is not 200.
     */
    public static String sendFormToUrl(String url, List<NameValuePair> params) {
        try {
            byte[] body = new MxHttpClient().post(url, new UrlEncodedFormEntity(params, HTTP.UTF_8));
            return body == null ? null : new String(body, HTTP.UTF_8);
        } catch (IOException e) {
            Log.e(LOGTAG, "sendFormToUrl " + url + ": " + e);
            return null;
        }
    }

    public static String getBase64ContentFromByte(byte[] data) {
        return new String(Base64.encode(data));
    }
}
