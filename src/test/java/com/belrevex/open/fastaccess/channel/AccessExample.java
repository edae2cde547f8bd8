/*
 * Runs the host side of the library against a server given by the url system property. It builds
 * channel and package info, calls init, prints the shared headers, then makes one blocking and one
 * asynchronous GET. The asynchronous reply comes through the main Looper, which under Robolectric
 * runs only when idled, so the test drives it by hand. Nothing is asserted; results are only
 * printed.
 */
package com.belrevex.open.fastaccess.channel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belrevex.open.fastaccess.channel.util.AsyncHttpResponse;
import com.belrevex.open.fastaccess.channel.util.Loadding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The host's part, as a game does it: mvn -B test -Dtest=AccessExample -Durl=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class AccessExample {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url", "http://127.0.0.1:8000/");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.setId(7);
        channelInfo.setChannel("uc");
        BuildPackageInfo buildInfo = new BuildPackageInfo();
        buildInfo.setChannelInfo(channelInfo);
        buildInfo.setProductId(42);
        buildInfo.setDeveloperUid(1001L);
        buildInfo.setVersion("2.0");
        buildInfo.setBuildPackageId(5);

        // Timeouts of 5000 and a retry count of 1, so a failing request is tried twice.
        AccessHttpService.init(activity, buildInfo, 5000, 5000, 1);
        System.out.println("headers: " + AccessHttpService.getHeaders());
        System.out.println("doGet: " + AccessHttpService.doGet(url));

        // A one-element array so the anonymous callbacks can set the flag that the loop below
        // reads.
        final boolean[] done = {false};
        AccessHttpService.doAsynncGet(url, Collections.singletonMap("from", "example"), new Loadding() {
            @Override
            public void show() {
                System.out.println("loading...");
            }

            @Override
            public void dismiss() {
                System.out.println("loaded");
            }
        }, new AsyncHttpResponse() {
            @Override
            public void onSuccess(String content) {
                System.out.println("doAsynncGet: " + content);
                done[0] = true;
            }

            @Override
            public void onFailure() {
                System.out.println("doAsynncGet failed");
                done[0] = true;
            }
        });
        // Idles the main Looper so the posted callback can run, polling every 20 ms up to 500
        // times, about ten seconds; if no answer comes, the test ends without failing.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
