package com.belrevex.open.fastaccess.channel.util;

import android.content.Context;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds the SSLSocketFactory that HttpService uses for https.
 */
public class HttpUtil {
    private static SSLSocketFactory sslSocketFactory;

    /**
     * Made once, from the platform's trusted certificates. Never throws: a failure leaves the
     * connection's default factory in use.
     */
    public static synchronized void createSSLSocketFactory(Context context) {
        if (sslSocketFactory != null) {
            return;
        }
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            LogUtil.e("fastaccess", "createSSLSocketFactory failed", e);
        }
    }

    public static synchronized SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }
}
