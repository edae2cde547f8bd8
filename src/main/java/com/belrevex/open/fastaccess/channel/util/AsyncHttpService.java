/*
 * Runs a GET on a new background thread through a blocking HttpService and hands the result back
 * on the main thread. The optional loading indicator is shown on the calling thread before that
 * thread starts, and dismissed on the main thread just before the callback. A null reply becomes
 * onFailure, anything else onSuccess.
 */
package com.belrevex.open.fastaccess.channel.util;

import android.os.Handler;
import android.os.Looper;

import com.belrevex.open.fastaccess.channel.HttpService;

import java.util.Map;

/**
 * Runs a request on a background thread and hands its reply to the main thread.
 */
public class AsyncHttpService {
    private final HttpService httpService;
    /**
     * Bound to the main Looper, so callbacks run on the main thread whichever thread called doGet.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AsyncHttpService(int readTimeOut, int connectTimeCount, int retryCount) {
        httpService = new HttpService(readTimeOut, connectTimeCount, retryCount);
    }

    public void doGet(String url, String para, final Map<String,String> headers, final Loadding loadding, final AsyncHttpResponse response) {
        final String fullUrl = HttpService.appendQuery(url, para);
        if (loadding != null) {
            loadding.show();
        }
        // One new thread per call, with no pool or limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String content = httpService.doGet(fullUrl, headers);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadding != null) {
                            loadding.dismiss();
                        }
                        if (content == null) {
                            response.onFailure();
                        } else {
                            response.onSuccess(content);
                        }
                    }
                });
            }
        }).start();
    }
}
