package com.belrevex.open.fastaccess.channel.msa;

import android.content.Context;

import com.belrevex.open.fastaccess.channel.AccessHttpService;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Asks the MSA OAID service for the OAID and puts it in the shared headers as "oaid".
 */
public class MiitHelper implements MiitInterface, IIdentifierListener {

    public MiitHelper() {
    }

    @Override
    public void getDeviceIds(Context context) {
        MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        if (isSupport && supplier != null) {
            AccessHttpService.putHeader("oaid", supplier.getOAID());
        }
    }
}
