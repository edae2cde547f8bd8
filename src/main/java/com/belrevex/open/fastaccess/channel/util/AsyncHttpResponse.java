package com.belrevex.open.fastaccess.channel.util;

/**
 * Receives an asynchronous request's reply on the main thread.
 */
public interface AsyncHttpResponse {
    void onSuccess(String content);

    void onFailure();
}
