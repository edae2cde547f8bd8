/*
 * Checks values that BuildPackageInfo derives from its channel info and base urls: the API urls,
 * the class names that follow the channel, and Java serialization. The expected strings fix the
 * rules. A trailing slash or backslash on a base url is dropped. The access url is expected as
 * https while the charge url keeps http. A channel starting with a digit gets an underscore before
 * it in package and class names.
 */
package com.belrevex.open.fastaccess.channel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BuildPackageInfoTest {

    private static BuildPackageInfo buildInfo(String channel) {
        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.setId(7);
        channelInfo.setChannel(channel);
        BuildPackageInfo info = new BuildPackageInfo();
        info.setChannelInfo(channelInfo);
        return info;
    }

    @Test
    public void urlsAreNormalizedForTheApiPaths() {
        BuildPackageInfo info = buildInfo("uc");
        // Both a trailing backslash here and a trailing slash below must give the same urls.
        info.setAccessOpenApiUrl("http://access.example\\");
        info.setChargeOpenApiUrl("http://10.0.0.2:8080");
        // The login url joins the access base with the login path and puts the channel id and name
        // in the query.
        assertEquals("https://access.example/login/loginByChannel.hl?channelId=7&channel=uc", info.getLoginValidateUrl());
        // The notify url ends in "validate_" plus the channel name.
        assertEquals("http://10.0.0.2:8080/validate_uc.hl", info.getNotifyUrl());
        info.setAccessOpenApiUrl("http://access.example/");
        info.setChargeOpenApiUrl("http://10.0.0.2:8080/");
        assertEquals("https://access.example/login/loginByChannel.hl?channelId=7&channel=uc", info.getLoginValidateUrl());
        assertEquals("http://10.0.0.2:8080/validate_uc.hl", info.getNotifyUrl());
    }

    @Test
    public void classNamesFollowTheChannel() {
        BuildPackageInfo letters = buildInfo("uc");
        // For a channel of letters the package segment keeps "uc" while the class name starts with
        // "UC".
        assertEquals("com.belrevex.open.fastaccess.channel.impl.uc.UCChannelInterfaceImpl", letters.getChannelInterfaceImplClassName());
        assertEquals("com.belrevex.fastaccess.provider.access.channel.UCChannelInfo", letters.getChannelExtenInfoClassName());
        BuildPackageInfo digits = buildInfo("360");
        // "360" starts with a digit, so the package segment and the class prefix both become
        // "_360".
        assertEquals("com.belrevex.open.fastaccess.channel.impl._360._360ChannelInterfaceImpl", digits.getChannelInterfaceImplClassName());
        assertEquals("_360", digits.getPackageChannel());
    }

    @Test
    public void survivesSerialization() throws Exception {
        BuildPackageInfo info = buildInfo("uc");
        info.setProductId(42);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(info);
        // A write-and-read round trip must keep the product id and the nested ChannelInfo, which
        // is Serializable too.
        BuildPackageInfo copy = (BuildPackageInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(Integer.valueOf(42), copy.getProductId());
        assertEquals("uc", copy.getChannelInfo().getChannel());
        assertEquals(Integer.valueOf(7), copy.getChannelInfo().getId());
    }
}
