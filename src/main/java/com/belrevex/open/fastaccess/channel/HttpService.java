/*
 * Sends blocking GET and POST requests through HttpURLConnection and returns the reply body as a
 * UTF-8 string, or null once every try has failed. The doGet and doPost overloads first turn a
 * parameter map into a URL-encoded query or form body with encode. All of them then go through
 * request, which opens a fresh connection per try, applies HttpUtil's SSL socket factory when
 * there is one, sets timeouts and headers, writes any body and reads a 2xx reply with read. A
 * non-2xx code or an exception is logged and the loop goes on; an instance holds only its three
 * settings.
 */
package com.belrevex.open.fastaccess.channel;

import com.belrevex.open.fastaccess.channel.util.HttpUtil;
import com.belrevex.open.fastaccess.channel.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Blocking HTTP over HttpURLConnection. A failed try is tried again up to retryCount times; the
 * reply's body is returned, or null when every try failed.
 */
public class HttpService {
    private final int readTimeOut;
    private final int connectTimeOut;
    /**
     * Extra tries after the first: request makes retryCount + 1 tries in all, so 1 gives two tries
     * and 0 gives one; a negative value makes no try and returns null at once.
     */
    private final int retryCount;

    /**
     * The second argument sets the connect timeout; both timeouts are in milliseconds as
     * HttpURLConnection takes them, and 0 means no limit.
     */
    public HttpService(int readTimeOut, int connectTimeCount, int retryCount) {
        this.readTimeOut = readTimeOut;
        this.connectTimeOut = connectTimeCount;
        this.retryCount = retryCount;
    }

    public String doGet(String url, Map<String,String> headers) {
        return request("GET", url, null, headers);
    }

    public String doGet(String url, Map<String,String> parameter, Map<String,String> headers) {
        // A null map encodes to "", which appendQuery leaves off, so the url goes out unchanged.
        return doGet(appendQuery(url, encode(parameter)), headers);
    }

    /**
     * The url with a ready query string after it; the url alone where the query is null or empty.
     */
    public static String appendQuery(String url, String query) {
        if (query == null || query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    public String doPost(String url, String parameter, Map<String,String> headers) {
        // A null body becomes "" so that request still takes its body branch, sets doOutput and
        // the form content type, and sends an empty body; a null body is what marks a GET.
        return request("POST", url, parameter == null ? "" : parameter, headers);
    }

    public String doPost(String url, Map<String,String> parameter, Map<String,String> headers) {
        return doPost(url, encode(parameter), headers);
    }

    /**
     * Joins the entries as key=value pairs separated by "&", each side form-encoded as UTF-8, so
     * {"q": "a b"} gives "q=a+b"; a null value is sent as an empty value, and pairs follow the
     * map's own iteration order.
     */
    private static String encode(Map<String,String> parameter) {
        if (parameter == null) {
            return "";
        }
        StringBuilder para = new StringBuilder();
        try {
            for (Map.Entry<String,String> m : parameter.entrySet()) {
                if (para.length() != 0) {
                    para.append("&");
                }
                para.append(URLEncoder.encode(m.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(m.getValue() == null ? "" : m.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this is not expected; it is
            // rethrown unchecked rather than swallowed.
            throw new IllegalStateException(e);
        }
        return para.toString();
    }

    private String request(String method, String url, String body, Map<String,String> headers) {
        // i runs from 0 to retryCount, so there are retryCount + 1 tries; only a 2xx reply ends
        // the loop early.
        for (int i = 0; i <= retryCount; i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // The factory is set only when HttpUtil has made one; otherwise the connection
                // keeps the platform default.
                if (conn instanceof HttpsURLConnection && HttpUtil.getSSLSocketFactory() != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(HttpUtil.getSSLSocketFactory());
                }
                conn.setRequestMethod(method);
                conn.setReadTimeout(readTimeOut);
                conn.setConnectTimeout(connectTimeOut);
                if (headers != null) {
                    for (Map.Entry<String,String> h : headers.entrySet()) {
                        // A header without a value, such as a missing androidId, can't be sent.
                        if (h.getKey() != null && h.getValue() != null) {
                            conn.setRequestProperty(h.getKey(), h.getValue());
                        }
                    }
                }
                // Only POST passes a non-null body; it has to be written after the headers are set
                // and before getResponseCode, which sends the request.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                int code = conn.getResponseCode();
                // Any 2xx counts as success, so a 204 returns ""; every other code falls through
                // to the next try.
                if (code >= 200 && code < 300) {
                    return read(conn.getInputStream());
                }
                // A non-2xx answer is retried like an exception, so a server that always answers
                // 500 is asked retryCount + 1 times.
                LogUtil.w("fastaccess", method + " " + url + " answered " + code);
            } catch (Exception e) {
                // Any exception, from a malformed URL to a timeout, is logged with its 1-based try
                // number and swallowed so the loop can try again.
                LogUtil.e("fastaccess", method + " " + url + " failed, try " + (i + 1), e);
            } finally {
                if (conn != null) {
                    // Runs on every path, including the successful return, after read has consumed
                    // and closed the stream.
                    conn.disconnect();
                }
            }
        }
        // Reached only when no try got a 2xx reply; callers treat null as failure.
        return null;
    }

    /**
     * Copies the stream in 4096-byte chunks and closes it even when a read fails; the bytes are
     * decoded as UTF-8 whatever charset the reply declares.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
