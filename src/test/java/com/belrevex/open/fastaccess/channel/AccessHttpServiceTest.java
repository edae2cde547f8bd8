/*
 * Tests the shared-header and request layer under Robolectric against an in-process HTTP server on
 * a free local port. The server records the last query, headers and body and answers "ok:" plus
 * the method. Paths ending in /fail instead get a bare 500 and are counted. Before each test the
 * static state of AccessHttpService is cleared by reflection, and a fresh Activity is built whose
 * TelephonyManager denies the phone-state permission unless a test grants it. Asynchronous replies
 * are awaited by idling the main Looper by hand.
 */
package com.belrevex.open.fastaccess.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.belrevex.open.fastaccess.channel.util.AsyncHttpResponse;
import com.belrevex.open.fastaccess.channel.util.Loadding;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.OpenUDID.OpenUDID_manager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AccessHttpServiceTest {
    private Activity activity;
    private TelephonyManager telephonyManager;
    private HttpServer server;
    private String baseUrl;
    /**
     * The three fields below are volatile because the server's handler threads write them and the
     * test thread reads them.
     */
    private volatile String lastQuery;
    private volatile String lastBody;
    private volatile Headers lastHeaders;
    /**
     * Counts hits on /fail, to check how many tries a failing request gets.
     */
    private final AtomicInteger failHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        resetAccessHttpService();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        telephonyManager = activity.getSystemService(TelephonyManager.class);
        // With the permission denied, the IMEI header is expected as "unknow" unless a test grants
        // it.
        shadowOf(telephonyManager).setReadPhoneStatePermission(false);
        // Port 0 picks a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/fail")) {
                failHits.incrementAndGet();
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            lastQuery = exchange.getRequestURI().getRawQuery();
            lastHeaders = exchange.getRequestHeaders();
            // Read for every request, so a GET leaves an empty string.
            lastBody = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] reply = ("ok:" + exchange.getRequestMethod()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // All tests target /api, and a path ending in /fail goes to the 500 branch.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** init runs once per process; Robolectric keeps statics between tests. */
    private static void resetAccessHttpService() throws Exception {
        // isInit is cleared so init fills the headers again, and headers is replaced so nothing
        // from an earlier test leaks into the assertions.
        Field isInit = AccessHttpService.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, Boolean.FALSE);
        Field headers = AccessHttpService.class.getDeclaredField("headers");
        headers.setAccessible(true);
        headers.set(null, new HashMap<String, String>());
    }

    private static BuildPackageInfo buildInfo(String channel, String localType) {
        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.setId(7);
        channelInfo.setChannel(channel);
        BuildPackageInfo info = new BuildPackageInfo();
        info.setChannelInfo(channelInfo);
        info.setProductId(42);
        info.setDeveloperUid(1001L);
        info.setVersion("2.0");
        info.setBuildPackageId(5);
        info.setLocalType(localType);
        return info;
    }

    private void init(BuildPackageInfo info) {
        // Timeouts of 2000 and a retry count of 1, which the failing-request test relies on for
        // its count of two tries.
        AccessHttpService.init(activity, info, 2000, 2000, 1);
    }

    @Test
    public void initFillsTheSharedHeadersOnce() {
        shadowOf(telephonyManager).setNetworkOperatorName("China Mobile");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("hl_language", "zh-CN").commit();
        TimeZone saved = TimeZone.getDefault();
        // Kolkata is GMT+5:30, which the header is expected to give as "+5.5"; the saved zone is
        // restored even if init throws.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            init(buildInfo("uc", null));
        } finally {
            TimeZone.setDefault(saved);
        }
        Map<String, String> headers = AccessHttpService.getHeaders();
        assertEquals("uc", headers.get("channel"));
        assertEquals("7", headers.get("channelId"));
        assertEquals("42", headers.get("productId"));
        assertEquals("1001", headers.get("developerUid"));
        assertEquals("2.0", headers.get("version"));
        assertEquals("5", headers.get("packageId"));
        assertNotNull(headers.get("udid"));
        assertEquals(OpenUDID_manager.getOpenUDID(), headers.get("udid"));
        // With the permission denied and no localType, no IMEI is expected.
        assertEquals("unknow", headers.get("imei"));
        assertEquals("android", headers.get("os"));
        assertEquals("35", headers.get("osVersion"));
        // The operator name is expected URL-encoded, its space turned into "+".
        assertEquals("China+Mobile", headers.get("operator"));
        assertEquals("+5.5", headers.get("timeZoneGMT"));
        assertEquals("zh-CN", headers.get("Accept-Language"));
        assertEquals("true", headers.get("isEmulator"));
        // Only the presence of each "name:" field in the extra header is checked, since the values
        // depend on the environment.
        for (String field : new String[]{"phone_ratio", "phone_mem", "phone_avail_mem", "phone_cpu", "phone_maxdisk", "phone_network"}) {
            assertTrue(field, headers.get("extra").contains(field + ":"));
        }
        assertNotNull(headers.get("oaid"));

        // A second init with another channel and localType must leave the headers as they were, so
        // init fills them once; dnsip is left out of the comparison.
        init(buildInfo("360", "oversea"));
        Map<String, String> after = AccessHttpService.getHeaders();
        headers.remove("dnsip");
        after.remove("dnsip");
        assertEquals(headers, after);
    }

    @Test
    public void deviceIdBranches() throws Exception {
        // With localType "oversea" the IMEI header is expected to equal the UDID.
        init(buildInfo("uc", "oversea"));
        assertEquals(AccessHttpService.getUDID(), AccessHttpService.getIMEI());

        // Cleared again so init runs with no localType: the IMEI stays "unknow" until the
        // permission is granted and setDeviceId is called again, while the UDID must not change.
        resetAccessHttpService();
        BuildPackageInfo info = buildInfo("uc", null);
        init(info);
        String udid = AccessHttpService.getUDID();
        assertEquals("unknow", AccessHttpService.getIMEI());
        shadowOf(telephonyManager).setReadPhoneStatePermission(true);
        shadowOf(telephonyManager).setDeviceId("860000000000001");
        AccessHttpService.setDeviceId(activity, info);
        assertEquals("860000000000001", AccessHttpService.getIMEI());
        assertEquals(udid, AccessHttpService.getUDID());
    }

    @Test
    public void putHeaderIgnoresEmptyKeyOrValue() {
        init(buildInfo("uc", null));
        // An empty value or empty key must be ignored, so "channel" keeps "uc" and no "" key
        // appears, while a new non-empty header is added.
        AccessHttpService.putHeader("channel", "");
        AccessHttpService.putHeader("", "x");
        AccessHttpService.putHeader("gameRole", "knight");
        Map<String, String> headers = AccessHttpService.getHeaders();
        assertEquals("uc", headers.get("channel"));
        assertNull(headers.get(""));
        assertEquals("knight", headers.get("gameRole"));
    }

    @Test
    public void signInfoAndVersionComeFromThePackage() {
        // Edits the PackageInfo that the PackageManager hands back, so setSignInfo sees these
        // signatures and versionName.
        PackageInfo packageInfo = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        packageInfo.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        packageInfo.versionName = "3.1.4";
        Map<String, String> headers = AccessHttpService.setSignInfo(activity, new HashMap<String, String>());
        assertEquals(activity.getPackageName(), headers.get("packageName"));
        // The expected digest of the three signature bytes, as lowercase hex.
        assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", headers.get("sha256"));
        // getVersionCode is expected to give the versionName string.
        assertEquals("3.1.4", AccessHttpService.getVersionCode(activity));
    }

    @Test
    public void requestsCarryTheSharedHeaders() {
        init(buildInfo("uc", null));
        Map<String, String> callerHeaders = new HashMap<String, String>();
        callerHeaders.put("X-Caller", "game");
        // The space in "a b" must reach the server as "+", and the caller's header goes out next
        // to the shared ones.
        assertEquals("ok:GET", AccessHttpService.doGet(baseUrl, Collections.singletonMap("q", "a b"), callerHeaders));
        assertEquals("q=a+b", lastQuery);
        assertEquals("game", lastHeaders.getFirst("X-Caller"));
        assertEquals("uc", lastHeaders.getFirst("channel"));
        assertEquals(AccessHttpService.getUDID(), lastHeaders.getFirst("udid"));

        // A string body is sent as given, and a map body is form-encoded like a query.
        assertEquals("ok:POST", AccessHttpService.doPost(baseUrl, "a=1"));
        assertEquals("a=1", lastBody);
        assertEquals("ok:POST", AccessHttpService.doPost(baseUrl, Collections.singletonMap("name", "x y")));
        assertEquals("name=x+y", lastBody);
    }

    @Test
    public void asyncGetShowsLoadingAndAnswersOnTheMainThread() throws Exception {
        init(buildInfo("uc", null));
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        AccessHttpService.doAsynncGet(baseUrl, Collections.singletonMap("p", "1"), recordingLoadding(events), recordingResponse(events));
        awaitEvents(events, 3);
        // The order shows the indicator shown before the request and dismissed before the
        // callback, and "@main" shows that onSuccess ran on the main Looper.
        assertEquals(Arrays.asList("show", "dismiss", "success:ok:GET@main"), events);
        assertEquals("p=1", lastQuery);
    }

    @Test
    public void failedRequestsAreRetriedThenReported() throws Exception {
        init(buildInfo("uc", null));
        // The retry count of 1 from init gives two tries, both counted by the server before null
        // is returned.
        assertNull(AccessHttpService.doGet(baseUrl + "/fail"));
        assertEquals(2, failHits.get());

        int deadPort;
        // Binds a free port and closes the socket, so a connection to it is expected to be
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            deadPort = socket.getLocalPort();
        }
        String deadUrl = "http://127.0.0.1:" + deadPort + "/";
        assertNull(AccessHttpService.doGet(deadUrl));
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // The overload without a loading indicator, with a null parameter map.
        AccessHttpService.doAsynncGet(deadUrl, null, recordingResponse(events));
        awaitEvents(events, 1);
        assertEquals(Collections.singletonList("failure"), events);
    }

    private static Loadding recordingLoadding(final List<String> events) {
        return new Loadding() {
            @Override
            public void show() {
                events.add("show");
            }

            @Override
            public void dismiss() {
                events.add("dismiss");
            }
        };
    }

    private static AsyncHttpResponse recordingResponse(final List<String> events) {
        return new AsyncHttpResponse() {
            @Override
            public void onSuccess(String content) {
                // Adds "@main" only when the callback runs on the main Looper's thread.
                events.add("success:" + content + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : ""));
            }

            @Override
            public void onFailure() {
                events.add("failure");
            }
        };
    }

    private static void awaitEvents(List<String> events, int count) throws InterruptedException {
        // Waits up to ten seconds, idling the main Looper every 20 ms so posted callbacks run; on
        // timeout it returns without failing, and the caller's assertion reports the missing
        // events.
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
