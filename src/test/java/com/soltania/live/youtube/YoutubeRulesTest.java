package com.soltania.live.youtube;

import android.accounts.*;
import android.app.Application;
import android.os.*;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.soltania.live.data.Prefs;
import com.soltania.live.data.provider.youtube.*;
import com.soltania.live.data.provider.youtube.model.StreamInfo;
import com.soltania.live.host.Phone;
import com.soltania.live.interfaces.ProviderListener;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the live flow rests on, on the app's own threads against the YouTube stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeRulesTest {
    /**
     * Given to each thread; work it posts to the main looper runs only while Tube.await or pass
     * idles that looper.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    @Before
    public void phone() {
        Phone.setUp(true);
    }

    static GoogleAccountCredential credential(String account) {
        Application app = RuntimeEnvironment.getApplication();
        // The account must exist in the shadow AccountManager under type "com.google" before the
        // credential can select it.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        return GoogleAccountCredential.usingOAuth2(app, Collections.singleton("https://www.googleapis.com/auth/youtube")).setSelectedAccountName(account);
    }

    /**
     * Each listener call is recorded as its method name plus its first argument, unless it has
     * none or that argument is a StreamInfo; for example onError with YOUTUBE_CREATE_STREAM_ERROR
     * becomes "onError YOUTUBE_CREATE_STREAM_ERROR".
     */
    static ProviderListener log(List<String> steps) {
        return (ProviderListener) Proxy.newProxyInstance(ProviderListener.class.getClassLoader(), new Class[]{ProviderListener.class}, (p, m, a) -> {
            steps.add(m.getName() + (a != null && !(a[0] instanceof StreamInfo) ? " " + a[0] : ""));
            return null;
        });
    }

    /** A YouTube root on this machine: the first drops requests lose their connection, the rest get the status and body. */
    static String root(int drops, int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/", x -> {
            // With drops=2, requests 0 and 1 are closed with no headers sent, and request 2 onward
            // get the status and body.
            if (requests.getAndIncrement() >= drops) {
                x.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
                // A length of 0 sends the body chunked, so a body of any size fits.
                x.sendResponseHeaders(status, 0);
                x.getResponseBody().write(body.getBytes("UTF-8"));
            }
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void pass(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The extra second keeps the await timeout from firing before the time has passed.
        Tube.await(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    @Test
    public void testingWaitsUntilTheIngestHasThePublisherAndGivesUpAfterSixteenPolls() throws Exception {
        List<String> late = new ArrayList<>(), never = new ArrayList<>();
        CreateStreamThread lateThread = new CreateStreamThread(main);
        lateThread.createStream(credential("late@example.com"), "test", "Late", log(late));
        new CreateStreamThread(main).createStream(credential("never@example.com"), "test", "Never", log(never));
        Tube.await(() -> late.size() == 2 && never.size() == 2, 10000); // created; the ingest URL is out
        pass(5000); // two polls without a publisher: no transition
        assertEquals(2, late.size());
        // The second entry holds the ingest URL; its last path segment is the stream name the
        // ingest must announce.
        String id = lateThread.getStreamInfo().getBroadcastId(), url = late.get(1);
        assertEquals("ready", Tube.find("liveBroadcasts", id, "late@example.com").getJSONObject("status").getString("lifeCycleStatus"));

        Tube.call("POST", "ingest/on_publish", "ingest", "app=live2&name=" + url.substring(url.lastIndexOf('/') + 1));
        Tube.await(() -> late.size() == 3, 10000);
        assertEquals("onStreamSuccess", late.get(2));
        assertEquals("live", Tube.find("liveBroadcasts", id, "late@example.com").getJSONObject("status").getString("lifeCycleStatus"));
        // At the two polls per 5 seconds seen above, sixteen polls take about 40 seconds, the
        // limit here.
        Tube.await(() -> never.size() == 3, 40000);
        assertEquals("onError YOUTUBE_CREATE_STREAM_ERROR", never.get(2));
    }

    @Test
    public void chatPollsDeliverEachMessageOnceAndFiveServiceErrorsEndThePolling() throws Exception {
        String chat = Tube.call("POST", "youtube/v3/liveBroadcasts?part=snippet", "owner@example.com", "{\"snippet\":{\"title\":\"Chat\"}}")
                .getJSONObject("snippet").getString("liveChatId");
        Tube.chat(chat, "friend@example.com", "one");
        // The thread runs as the owner, so only the owner's message should come back with isMy
        // true.
        Tube.chat(chat, "owner@example.com", "two");
        List<String> got = new ArrayList<>();
        LiveChatThread poll = new LiveChatThread(main), broken = new LiveChatThread(main);
        poll.subscribe(messages -> messages.forEach(m -> got.add(m.getAuthor() + ":" + m.getBody() + ":" + m.isMy())));
        poll.init(credential("owner@example.com"), "test", new StreamInfo(null, null, null, chat));
        broken.init(credential("owner@example.com"), "test", new StreamInfo(null, null, null, "no-such-chat"));

        Tube.await(() -> got.size() == 2, 5000);
        Tube.chat(chat, "friend@example.com", "three");
        Tube.await(() -> got.size() == 3, 5000);
        // The broken thread has met only a few 404s by now; five are needed before it ends.
        assertTrue(broken.isAlive()); // a second or more after its first 404
        // Lets more polls run, so the exact list asserted below shows that no message was
        // delivered twice.
        pass(2500);
        poll.destroyThread();
        assertEquals(Arrays.asList("friend@example.com:one:false", "owner@example.com:two:true", "friend@example.com:three:false"), got);
        broken.join(6000);
        assertFalse(broken.isAlive());
    }

    @Test
    public void createFailuresReachTheListenerAndACancelAfterTheRunCompletes() throws Exception {
        List<String> steps = new ArrayList<>();
        Tube.call("POST", "stub/account", "unverified@example.com", "{\"email\":\"unverified@example.com\",\"error\":\"liveStreamingNotEnabled\"}");
        CreateStreamThread refused = new CreateStreamThread(main);
        refused.createStream(credential("unverified@example.com"), "test", "Refused", log(steps));
        refused.join(10000);
        Tube.await(() -> steps.size() == 2, 5000);
        // The run has ended already, yet the cancel callback must still be called, as the third
        // recorded step shows.
        refused.cancel(() -> steps.add("cancel completed"));

        // The saved root applies to every thread created after it in this test.
        Prefs.save("PREF_YOUTUBE_ROOT_URL", root(0, 503, "Service Unavailable")); // an error without a JSON body
        new CreateStreamThread(main).createStream(credential(Phone.ACCOUNT), "test", "Plain", log(steps));
        Tube.await(() -> steps.size() == 5, 10000);
        // Nothing listens on port 1, so the request fails to connect and the app reports
        // CONNECTION_ERROR.
        Prefs.save("PREF_YOUTUBE_ROOT_URL", "http://127.0.0.1:1/"); // no server
        new CreateStreamThread(main).createStream(credential(Phone.ACCOUNT), "test", "Offline", log(steps));
        Tube.await(() -> steps.size() == 7, 10000);
        assertEquals(Arrays.asList("onStartCreatingStream", "onError ACCOUNT_NOT_VERIFIED", "cancel completed",
                "onStartCreatingStream", "onError UNKNOWN_ERROR", "onStartCreatingStream", "onError CONNECTION_ERROR"), steps);
    }

    @Test
    public void chatPollingGoesOnAfterALostConnection() throws Exception {
        // The first two polls lose their connection. The third returns one message and asks for a
        // 60-second wait, so within 8 seconds only that one message can arrive.
        Prefs.save("PREF_YOUTUBE_ROOT_URL", root(2, 200, "{\"items\":[{\"snippet\":{\"displayMessage\":\"back\"},"
                + "\"authorDetails\":{\"displayName\":\"friend\",\"isChatOwner\":false}}],\"pollingIntervalMillis\":60000}"));
        List<String> got = new ArrayList<>();
        LiveChatThread poll = new LiveChatThread(main);
        poll.subscribe(messages -> messages.forEach(m -> got.add(m.getAuthor() + ":" + m.getBody())));
        poll.init(credential(Phone.ACCOUNT), "test", new StreamInfo(null, null, null, "chat"));
        Tube.await(() -> got.size() == 1, 8000);
        assertEquals("friend:back", got.get(0));
        poll.destroyThread();
    }
}
