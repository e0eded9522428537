package com.bravetor.kiden.dynamic;

import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * The app's one blocking HTTP call (call it off the main thread).
 */
public class HttpConnectHelper {
    /** Cookie string of the web session (set from the WebView), sent as the Cookie header. */
    public static String JSESSIONID;

    /**
     * POSTs params as an x-www-form-urlencoded UTF-8 form, or GETs url when params is null.
     * Returns the response body, or "" on any failure.
     */
    public static String postQuest(String url, List<? extends NameValuePair> params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (JSESSIONID != null) conn.setRequestProperty("Cookie", JSESSIONID);
            if (params != null) {
                StringBuilder sb = new StringBuilder();
                for (NameValuePair p : params) {
                    if (sb.length() > 0) sb.append('&');
                    sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
                    if (p.getValue() != null) sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
                byte[] body = sb.toString().getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e("exception", "HttpConnectHelper.postQuest" + e.toString());
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
