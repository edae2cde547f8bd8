/*
 * Builds one process-wide map of device, app and channel headers and sends a copy of it with every
 * GET and POST made through the shared synchronous and asynchronous HTTP clients. init must run
 * first, with an Activity passed as the Context, because it creates both clients and fills the
 * map; later init calls return at once through isInit. Requests never get the live map: each gets
 * a copy from getHeaders, with clientTime added when differTime is positive. Header writes go
 * through synchronized static methods, and the DNS lookup started by init writes its result later
 * from its own thread.
 */
package com.belrevex.open.fastaccess.channel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrevex.open.fastaccess.channel.msa.MiitInterface;
import com.belrevex.open.fastaccess.channel.util.APNUtil;
import com.belrevex.open.fastaccess.channel.util.AsyncHttpResponse;
import com.belrevex.open.fastaccess.channel.util.AsyncHttpService;
import com.belrevex.open.fastaccess.channel.util.HttpUtil;
import com.belrevex.open.fastaccess.channel.util.Loadding;
import com.belrevex.open.fastaccess.channel.util.LogUtil;
import com.belrevex.open.fastaccess.channel.util.PreferencesUtils;
import com.belrevex.open.fastaccess.channel.util.Strings;
import com.belrevex.open.fastaccess.channel.util.SysUtil;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.OpenUDID.OpenUDID_manager;

public class AccessHttpService {
    /**
     * Shared header state behind every request. It is a plain HashMap, so writers take the class
     * lock; readers of requests only see copies.
     */
    private static Map<String,String> headers = new HashMap<String,String>();
    private static HttpService httpService;
    private static final String DEFAULT_DEVICE_ID  = "unknow";
    /**
     * Set before any work in init, so an init that fails partway is not retried.
     */
    private static Boolean isInit = false;
    /**
     * Subtracted from the local clock to form the clientTime header; zero or negative values leave
     * clientTime out.
     */
    private static long differTime;
    private static AsyncHttpService asyncHttpService;

    /**
     * Oversea builds return the current udid header instead of a hardware id. Otherwise the
     * TelephonyManager result is returned as is, so a null from the platform comes back as null;
     * "unknow" is kept only when the call throws.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceId0(Activity context,BuildPackageInfo buildInfo) {
        //oversea版本不需要获取IMEI
        if (buildInfo.isOversea()) {
            return getUDID();
        }
        /** 网络标示DeviceId，也就是手机串号 **/
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = DEFAULT_DEVICE_ID;
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }
        return deviceId;
    }

    /**
     * Replaces udid and imei only where they currently hold "unknow". For an oversea build the new
     * value is the udid itself, so a "unknow" udid stays "unknow" and a "unknow" imei becomes the
     * udid.
     */
    public static synchronized void setDeviceId(Activity context,BuildPackageInfo buildInfo) {
        String deviceId = getDeviceId0(context,buildInfo);
        if(DEFAULT_DEVICE_ID.equals(getUDID())){
            headers.put("udid", deviceId);
        }
        if(DEFAULT_DEVICE_ID.equals(getIMEI())){
            headers.put("imei", deviceId);
        }
    }

    /**
     * Packs device details into one comma-separated key:value list, URL-encoding each value so its
     * own commas and colons cannot split the list. Any exception, such as a null first memory
     * entry reaching encode, drops the whole list and returns an empty string.
     */
    private static String getExtra(Activity context){
        StringBuilder extra = new StringBuilder();
        try {
            String[] phoneMems = SysUtil.getMemoryInfo(context);
            extra.append("phone_ratio").append(":").append(SysUtil.getRatio(context)).append(",");
            extra.append("phone_mem").append(":").append(URLEncoder.encode(phoneMems[0])).append(",");
            extra.append("phone_avail_mem").append(":").append(URLEncoder.encode(phoneMems[1]==null? "unknow":phoneMems[1])).append(",");
            extra.append("phone_cpu").append(":").append(URLEncoder.encode(SysUtil.getCpuInfo())).append(",");
            extra.append("phone_maxdisk").append(":").append(URLEncoder.encode(SysUtil.getSDCardMemory(context,0))).append(",");
            extra.append("phone_network").append(":").append(URLEncoder.encode(APNUtil.getNetwork(context)));

            return extra.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the versionName string, not the numeric version code, or "unknow" when the package
     * lookup fails.
     */
    public static String getVersionCode(Context context)//获取版本号
    {
        try {
            PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknow";
        }
    }

    public static synchronized void init(Context context,BuildPackageInfo buildInfo,int readTimeOut, int connectTimeCount,int retryCount) {
        if(isInit){
            return;
        }
        isInit=true;
        HttpUtil.createSSLSocketFactory(context);
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            httpService = new HttpService(readTimeOut,connectTimeCount,retryCount);
            asyncHttpService = new AsyncHttpService(readTimeOut,connectTimeCount,retryCount);
            // When OpenUDID is not initialised after sync, udid stays null and falls back to the
            // Android ID below.
            OpenUDID_manager.sync(context);
            String udid = null;
            if(OpenUDID_manager.isInitialized()){
                udid = OpenUDID_manager.getOpenUDID();
            }
            String deviceId = "unknow";
            // If the secure-settings read throws, androidId is sent as "unknow" and udid falls
            // back to that same value.
            try {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch(Throwable ex) {
            }
            headers.put("androidId", deviceId);

            if(udid==null){udid = deviceId;}

            headers.put("clientVersion", ""+getVersionCode(context));
            headers.put("udid", udid);
            // The Activity cast fails for a plain Context; the outer catch then logs it and every
            // header from here on is left unset, though both clients already exist.
            String imei = getDeviceId0((Activity) context,buildInfo);
            LogUtil.d("udid="+udid+",imei="+imei);
            headers.put("imei", imei);
            headers.put("channel", buildInfo.getChannelInfo().getChannel());
            headers.put("developerUid", String.valueOf(buildInfo.getDeveloperUid()));
            headers.put("productId",String.valueOf(buildInfo.getProductId()));
            headers.put("channelId",String.valueOf(buildInfo.getChannelInfo().getId()));
            headers.put("os", "android");
            headers.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            headers.put("model", Build.MODEL);
            headers.put("version", String.valueOf(buildInfo.getVersion()));
            headers.put("packageId", String.valueOf(buildInfo.getBuildPackageId()));
            String operatorName = telephonyManager.getNetworkOperatorName();
            if (!TextUtils.isEmpty(operatorName)) {
                // Sent only for a non-empty operator name, URL-encoded as UTF-8 after
                // Strings.fixValue.
                headers.put("operator", URLEncoder.encode(Strings.fixValue(operatorName),"UTF-8"));
            }
            // A fresh random id per init, and init runs once, so it marks one process run.
            headers.put("runtimeId", UUID.randomUUID().toString());
            // Gives values such as "en-US"; putLanguageHeader below replaces it when a saved
            // language exists.
            headers.put("Accept-Language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
            headers.put("isRoot",""+SysUtil.isRootSystem());

            boolean isEmulator = SysUtil.isEmulatorBYLightSensor(context);
            headers.put("isEmulator",""+isEmulator);
            try {
                int screenLayout = context.getResources().getConfiguration().screenLayout;
                // Masks out the size bits of screenLayout, so large and xlarge screens count as a
                // pad.
                boolean isPad = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
                headers.put("isPad",""+isPad);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                headers.put("networkType", APNUtil.getNetworkType(context));
            } catch (Exception e) {
                LogUtil.w("fastaccess", "APNUtil.getNetworkType失败," + e.getMessage());
            }
            try {
                TimeZone tz = TimeZone.getDefault();
                // Integer division truncates the offset to whole minutes before dividing by 60D,
                // e.g. 19800000 ms gives 330 minutes, then 5.5, sent as "+5.5"; -18000000 ms gives
                // -5.0, which stripTrailingZeros turns into "-5". Zero gets no plus sign.
                double offsetHour = ((tz.getRawOffset() / 1000 / 60) / 60D);
                String offsetStr = new BigDecimal(String.valueOf(offsetHour)).stripTrailingZeros().toPlainString();
                headers.put("timeZoneGMT", offsetHour > 0 ? "+" + offsetStr : offsetStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            headers.put("extra", getExtra((Activity) context));
            headers.put("brand", Build.BRAND);

            // The lookup runs on a new thread, so dnsip is missing from requests sent before it
            // finishes, and holds an empty string if resolution fails.
            setDnsIp();
            putLanguageHeader(context);
            // Loaded by reflection, so when the helper class is absent the exception is printed
            // and init still completes.
            setOaid(context);


        } catch (Exception e) {
            LogUtil.e("fastaccess", "AccessHttpService初始化失败", e);
        }
    }
    /**
     * Synchronized so the background DNS thread writes under the same lock as the other header
     * writers.
     */
    private static synchronized void setDnsIp(String dnsIpStr) {
                headers.put("dnsip",dnsIpStr);
    }

    private static void setDnsIp(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = getIpByDomain("access.sdk.example");
                setDnsIp(ip);
            }

        }).start();
    }

    /**
     * A language saved under "hl_language" overrides the locale-based Accept-Language set during
     * init.
     */
    private static void putLanguageHeader(Context context) {
        String language = PreferencesUtils.getString(context,"hl_language");
        if(!Strings.isNullOrEmpty(language)){
            putLanguageHeader(language);
        }

    }

    private static synchronized void putLanguageHeader(String language){
        headers.put("Accept-Language", language);
    }

    private static String getIpByDomain(String domain) {
        try {
            return InetAddress.getByName(domain).getHostAddress();
        } catch (Exception e) {
            LogUtil.e(e.getMessage(),e);
        }
        return "";
    }

    /**
     * Writes into the caller's map, not the shared headers, using the first signing certificate's
     * digest. If the signature read throws, the map comes back without sha256, and packageName is
     * also missing when the package lookup itself fails.
     */
    public static Map<String, String> setSignInfo(Context context, Map<String, String> headers) {
        String packageName = context.getPackageName();
        try {
            PackageInfo pack = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signs = pack.signatures;
            headers.put("packageName", packageName);
            headers.put("sha256", getSignatureString(signs[0], "SHA256"));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return headers;
    }

    /**
     * OR-ing 0x100 makes every byte a three-digit hex string so substring(1,3) keeps two digits
     * with a leading zero, e.g. 0x0A gives "10a" and then "0a". Returns "error!" when the digest
     * algorithm cannot be created.
     */
    public static String getSignatureString(Signature sig, String type) {
        byte[] signatureBytes = sig.toByteArray();
        String fingerprint="error!";
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                byte[] digestBytes = digest.digest(signatureBytes);
                StringBuilder sb = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    sb.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1,3));
                }
                fingerprint = sb.toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fingerprint;
    }


    public static String getUDID(){
        return headers.get("udid");
    }

    public static String getIMEI(){
        return headers.get("imei");
    }


    /**
     * The copy is made under the class lock, so callers can add keys without touching the shared
     * map.
     */
    public static  synchronized Map<String, String> getHeaders() {
        return new HashMap<String, String>(headers);
    }

    public static String doGet(String url) {
        return httpService.doGet(url,addClientTime2Headers());
    }
    /**
     * Same as doGet(url) but sends through the caller's client instead of the shared one.
     */
    public static String doGet(HttpService httpService,String url) {
        return httpService.doGet(url,addClientTime2Headers());
    }

    public static void doAsynncGet(String url,Loadding loadding,AsyncHttpResponse asyncHttpResponse){
        asyncHttpService.doGet(url, null, addClientTime2Headers(), loadding, asyncHttpResponse);
    }

    /**
     * Joins parameters as key=value pairs separated by "&" without encoding them, e.g. {a=1, b=2}
     * gives "a=1&b=2" in HashMap order. A null map throws.
     */
    public static void doAsynncGet(String url,Map<String,String> paraMap,Loadding loadding,AsyncHttpResponse asyncHttpResponse){
        StringBuilder para = new StringBuilder();
        for(Map.Entry<String,String> m : paraMap.entrySet()){
            if(para.length()!=0){
                para.append("&");
            }
            para.append(m.getKey()).append("=").append(m.getValue());
        }
        asyncHttpService.doGet(url, para.toString(), addClientTime2Headers(), loadding, asyncHttpResponse);
    }

    public static String doGet(String url,Map<String,String> headers) {
        return httpService.doGet(url,merge(headers));
    }

    public static String doGet(String url,Map<String,String> parameter,Map<String,String> headers) {
        return httpService.doGet(url,parameter,merge(headers));
    }

    /**
     * Changes the caller's map in place: shared headers and clientTime are put over it, so a
     * caller key with the same name as a shared header is replaced. A null map becomes a new one.
     */
    private static Map<String,String> merge(Map<String,String> headers){
        if(headers==null){
            headers = new HashMap<>();
        }
        headers.putAll(addClientTime2Headers());
        return headers;
    }

    public static String doPost(String url,String parameter,Map<String,String> headers) {
        return httpService.doPost(url,parameter,merge(headers));
    }

    public static String doPost(String url,Map<String,String> parameter,Map<String,String> headers) {
        return httpService.doPost(url,parameter,merge(headers));
    }

    public static String doPost(String url,String parameter) {
       return httpService.doPost(url,parameter,addClientTime2Headers());
    }

    public static String doPost(String url,Map<String,String> parameter) {
        return httpService.doPost(url,parameter,addClientTime2Headers());
    }


    /**
     * Works on a copy from getHeaders. With differTime 1500 and a clock of 100000, clientTime is
     * "98500".
     */
    private static Map<String,String> addClientTime2Headers(){
        Map<String,String> headers = AccessHttpService.getHeaders();
        if(differTime>0){
            headers.put("clientTime", ""+(System.currentTimeMillis()-differTime));
        }
        return headers;
    }


    /**
     * Null or empty keys and values are ignored, so this cannot clear an existing header.
     */
    public static synchronized void putHeader(String key,String value){
        if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
            headers.put(key,value);
        }
    }
    private static void setOaid(Context context){
        try {
            String CLASS_NAME = "com.belrevex.open.fastaccess.channel.msa.MiitHelper";
            Object instance = Class.forName(CLASS_NAME).newInstance();
            ((MiitInterface)instance).getDeviceIds(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
