package com.soltania.live.youtube;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** What the YouTube stand-in shows an account (its HTTP API with the account's bearer token). */
class Tube {
    static final String ROOT = "http://127.0.0.1:18080/";

    static JSONObject call(String method, String path, String account, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ROOT + path).openConnection();
        c.setRequestMethod(method);
        // The account name travels inside the bearer token, so each call acts as that account.
        c.setRequestProperty("Authorization", "Bearer stub-token:" + account);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // The "\A" delimiter makes the whole body one token; an empty body has none, so it parses
        // as "{}". Replies of 400 and up are read from the error stream.
        Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(in.hasNext() ? in.next() : "{}");
    }

    /** The account's broadcast or stream ("liveBroadcasts" / "liveStreams") with that id, or null. */
    static JSONObject find(String what, String id, String account) throws Exception {
        // Only the account's own items are listed (mine=true); the loop returns the first whose id
        // matches, or null when none does.
        JSONArray items = call("GET", "youtube/v3/" + what + "?mine=true&part=snippet,status,contentDetails,cdn", account, null).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    static void chat(String chatId, String account, String text) throws Exception {
        call("POST", "youtube/v3/liveChat/messages?part=snippet", account, new JSONObject().put("snippet", new JSONObject()
                .put("liveChatId", chatId).put("type", "textMessageEvent")
                .put("textMessageDetails", new JSONObject().put("messageText", text))).toString());
    }

    /** Lets real time pass with the main looper (and its clock) running until the condition holds. */
    static void await(BooleanSupplier done, long ms) throws Exception {
        // The condition is checked before any wait, so a condition that already holds returns at
        // once; otherwise each round advances the looper's clock 50 ms and sleeps 50 ms, so
        // ms=5000 allows about 100 rounds.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowMainLooper().idleFor(java.time.Duration.ofMillis(50));
        }
    }
}
