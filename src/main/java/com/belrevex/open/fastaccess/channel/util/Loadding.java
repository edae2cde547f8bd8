package com.belrevex.open.fastaccess.channel.util;

/**
 * The loading indicator that the game hands to an asynchronous request.
 */
public interface Loadding {
    void show();

    void dismiss();
}
