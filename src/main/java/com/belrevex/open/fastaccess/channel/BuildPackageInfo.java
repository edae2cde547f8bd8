/*
 * Holds one build's package, product, developer and channel settings, and derives the login and
 * notify URLs and the channel class names from the channel value. The three API base URL setters
 * normalise their input, trimming one trailing slash and, above SDK 27, switching http to https
 * except for two prefixes. A channel value that starts with a digit gets an underscore prefix
 * before it is used in a class name, since Java identifiers cannot start with a digit. Most
 * derived getters read channelInfo, so it must be set before them.
 */
package com.belrevex.open.fastaccess.channel;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuildPackageInfo implements Serializable{

    private static final long serialVersionUID = 7744887357656198045L;
    /**
     * The placeholder takes the upper-cased channel value from getOriginValue.
     */
    private static String CHANNEL_EXTEND_INFO_CLASS_NAME = "com.belrevex.fastaccess.provider.access.channel.%sChannelInfo";
    private static String CHANNEL_INFO_CLASS_NAME = "com.belrevex.fastaccess.provider.access.channel.ChannelInfo";
    /**
     * The first placeholder is a lower-case package segment and the second an upper-case class
     * prefix, e.g. channel "abc" gives "...impl.abc.ABCChannelInterfaceImpl".
     */
    private static String CHANNEL_INTERFACE_IMPL_CLASS_NAME = "com.belrevex.open.fastaccess.channel.impl.%s.%sChannelInterfaceImpl";

    private Integer buildPackageId;
    private String version;
    private Integer productId;
    private Long developerUid;
    private ChannelInfo channelInfo;
    private String statisticParas;

    /**
     * 第三方登录其他必要参数
     */
    private JSONObject tripartitleAccount;


    private String accessOpenApiUrl;

    private String chargeOpenApiUrl;

    private String forumOpenApiUrl;

    private static final String  LOGIN_VALIDATE_URL_PATH   = "/login/loginByChannel.hl";

    private static final String  NOTIFY_URL_PATH = "/validate_%s.hl";
    /**
     * 游戏的id
     */
    private String customGameid;

    /**
     * 联运渠道名
     */
    private String channelName;

    /**
     * 渠道方的一些额外参数
     */
    private Map<String,String> userExtData;

    /**
     * 客服系统的服务地址
     */
    private String customServiceApiUrl;

    /**
     * 是否单机模式渠道
     */
    private boolean single;

    /**
     * 查看渠道正式参数国内还是海外使用
     */
    private String localType;


    private String accessDomainSign;

    private String chargeDomainSign;

    /**
     * Built from the trimmed access base URL, e.g. channel id 7 and channel "abc" add
     * "?channelId=7&channel=abc"; the values are not URL-encoded.
     */
    public String getLoginValidateUrl() {
        return this.accessOpenApiUrl + LOGIN_VALIDATE_URL_PATH
                +"?channelId="+channelInfo.getId()+"&channel="+channelInfo.getChannel();
    }

    /**
     * Channel "abc" appends "/validate_abc.hl" to the trimmed charge base URL.
     */
    public String getNotifyUrl() {
        return this.chargeOpenApiUrl + String.format(NOTIFY_URL_PATH,channelInfo.getChannel());
    }

    public String getChannelInterfaceImplClassName() {
        return String.format(CHANNEL_INTERFACE_IMPL_CLASS_NAME,
                getOriginValue(channelInfo.getChannel()).toLowerCase(Locale.ENGLISH),
                getOriginValue(channelInfo.getChannel()).toUpperCase(Locale.ENGLISH));
    }

    public String getChannelExtenInfoClassName() {
        return String.format(CHANNEL_EXTEND_INFO_CLASS_NAME, getOriginValue(channelInfo.getChannel()).toUpperCase(Locale.ENGLISH));
    }

    public String getChannelInfoClassName() {
        return CHANNEL_INFO_CLASS_NAME;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }


    public void setChannelInfo(ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    /**
     * The pattern only needs a leading digit, so "9game" matches as well as "123"; a null string
     * throws.
     */
    public static boolean isNumber(String str) {
        Pattern pattern = Pattern.compile("[0-9]+.*");
        Matcher match=pattern.matcher(str);
        return match.matches();
    }

    public String getAccessOpenApiUrl() {
        return accessOpenApiUrl;
    }

    public void setAccessOpenApiUrl(String accessOpenApiUrl) {
        this.accessOpenApiUrl = removeLastSeparator(accessOpenApiUrl);
    }

    public String getChargeOpenApiUrl() {
        return chargeOpenApiUrl;
    }

    public void setChargeOpenApiUrl(String chargeOpenApiUrl) {
        this.chargeOpenApiUrl = removeLastSeparator(chargeOpenApiUrl);
    }

    public String getForumOpenApiUrl() {
        return forumOpenApiUrl;
    }

    public void setForumOpenApiUrl(String forumOpenApiUrl) {
        this.forumOpenApiUrl = removeLastSeparator(forumOpenApiUrl);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private String removeLastSeparator(String url){
        // Removes one trailing separator, a forward slash or a backslash. A null url throws.
        if(url.endsWith("\\") || url.endsWith("/")){
            url = url.substring(0,url.length() -1);
        }
        if(Build.VERSION.SDK_INT>27 && !url.startsWith("http://10") && !url.startsWith("http://111") ){
            url = url.replaceFirst("http:","https:");
        }
        return url;
    }

    /**
     * A channel starting with a digit, such as "360", becomes "_360"; other values pass through
     * unchanged.
     */
    private String getOriginValue(String config){
        return isNumber(config) ? ("_"+config) : config;
    }


    /**
     * Uses the same lower-case channel segment as the package part of
     * getChannelInterfaceImplClassName.
     */
    public String getPackageChannel() {
        return getOriginValue(getChannelInfo().getChannel()).toLowerCase(Locale.ENGLISH);
    }

    public Integer getBuildPackageId() {
        return buildPackageId;
    }

    public void setBuildPackageId(Integer buildPackageId) {
        this.buildPackageId = buildPackageId;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public Long getDeveloperUid() {
        return developerUid;
    }

    public void setDeveloperUid(Long developerUid) {
        this.developerUid = developerUid;
    }

    public String getStatisticParas() {
        return statisticParas;
    }

    public void setStatisticParas(String statisticParas) {
        this.statisticParas = statisticParas;
    }

    public JSONObject getTripartitleAccount() {
        return tripartitleAccount;
    }

    public void setTripartitleAccount(JSONObject tripartitleAccount) {
        this.tripartitleAccount = tripartitleAccount;
    }

    public String getCustomGameid() {
        return customGameid;
    }

    public void setCustomGameid(String customGameid) {
        this.customGameid = customGameid;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Map<String, String> getUserExtData() {
        return userExtData;
    }

    public void setUserExtData(Map<String, String> userExtData) {
        this.userExtData = userExtData;
    }

    public String getCustomServiceApiUrl() {
        return customServiceApiUrl;
    }

    public void setCustomServiceApiUrl(String customServiceApiUrl) {
        this.customServiceApiUrl = customServiceApiUrl;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public String getLocalType() {
        return localType;
    }

    public void setLocalType(String localType) {
        this.localType = localType;
    }

    /**
     * Case-sensitive match on "oversea"; a null localType counts as domestic. AccessHttpService
     * uses this to skip reading the hardware device id.
     */
    public boolean isOversea(){
        return (localType!=null && localType.equals("oversea"));
    }

    public String getAccessDomainSign() {
        return accessDomainSign;
    }

    public void setAccessDomainSign(String accessDomainSign) {
        this.accessDomainSign = accessDomainSign;
    }

    public String getChargeDomainSign() {
        return chargeDomainSign;
    }

    public void setChargeDomainSign(String chargeDomainSign) {
        this.chargeDomainSign = chargeDomainSign;
    }

    private Integer snid;

    public Integer getSnid() {
        return snid;
    }

    public void setSnid(Integer snid) {
        this.snid = snid;
    }
}
