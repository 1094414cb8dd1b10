/*
 * Runs ApiHelper.fetchJson against ApiServer, which is started for each test and set as proxy so
 * the example host reaches it. The tests check the status, the parsed result and the thread each
 * callback ran on. fetch drives the Robolectric main looper by hand, because the posted onComplete
 * runs only when that looper is idled; it polls until onComplete fires or ten seconds pass.
 */
package com.belralix.jellydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belralix.jellydroid.net.AjaxStatus;
import com.belralix.jellydroid.net.ApiHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    /** Records what the listener heard, and on which threads. */
    static class Recorder implements ApiHelper.JsonResponseListener {
        JSONObject result;
        AjaxStatus status;
        /**
         * backgroundOnMain starts true, so assertFalse also fails if onCompleteBackground never
         * ran.
         */
        boolean backgroundOnMain = true, completeOnMain;
        volatile boolean done;

        @Override
        public void onCompleteBackground(JSONObject result, AjaxStatus status) {
            backgroundOnMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onComplete(JSONObject result, AjaxStatus status) {
            this.result = result;
            this.status = status;
            completeOnMain = Looper.myLooper() == Looper.getMainLooper();
            // Set last, after result and status, so a finished loop always finds them filled.
            done = true;
        }
    }

    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start();
        mServer.useAsProxy();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private Recorder fetch(String url) throws InterruptedException {
        Recorder r = new Recorder();
        new ApiHelper(RuntimeEnvironment.getApplication()).fetchJson(url, r);
        long end = System.currentTimeMillis() + 10000;
        while (!r.done && System.currentTimeMillis() < end) {
            // Runs the posted onComplete; under Robolectric it would never run without this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no response", r.done);
        return r;
    }

    @Test
    public void fetchesJsonOffTheMainThread() throws Exception {
        Recorder r = fetch("http://periodical.example/api/1/articles/0");
        assertEquals(200, r.status.getCode());
        assertEquals(1025, r.result.getJSONObject("0").getInt("guid"));
        assertFalse(r.backgroundOnMain);
        assertTrue(r.completeOnMain);
        // A single hit shows one request served the response.
        assertEquals(1, mServer.hits("/api/1/articles/0"));
    }

    @Test
    public void closedPortIsNetworkError() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Recorder r = fetch("http://127.0.0.1:" + port + "/api/1/articles/0");
        assertEquals(AjaxStatus.NETWORK_ERROR, r.status.getCode());
        assertNull(r.result);
    }

    @Test
    public void nonJsonBodyIsParseErrorAndMissingItemIs404() throws Exception {
        // The PDF body comes back with 200, then fails JSON parsing, so the status is replaced
        // with PARSE_ERROR.
        Recorder r = fetch("http://periodical.example/files/easy_1.pdf");
        assertEquals(AjaxStatus.PARSE_ERROR, r.status.getCode());
        assertNull(r.result);
        r = fetch("http://periodical.example/api/1/article/9");
        assertEquals(404, r.status.getCode());
        assertNull(r.result);
    }
}
