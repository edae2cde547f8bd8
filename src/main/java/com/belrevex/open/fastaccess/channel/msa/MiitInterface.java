package com.belrevex.open.fastaccess.channel.msa;

import android.content.Context;

/**
 * Asks the phone for its advertising identifiers; AccessHttpService loads the implementation by name.
 */
public interface MiitInterface {
    void getDeviceIds(Context context);
}
