/*
 * Stand-in for com.here.oksse, the server-sent events client that MercureService is written
 * against; no registry serves it. Only the members that MercureService uses are here.
 */
package com.here.oksse;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkSse {
    private final OkHttpClient client;

    public OkSse(OkHttpClient client) {
        this.client = client;
    }

    /** Opens the stream on OkHttp's threads and returns at once; the listener gets its events. */
    public ServerSentEvent newServerSentEvent(Request request, ServerSentEvent.Listener listener) {
        RealServerSentEvent sse = new RealServerSentEvent(client, listener);
        sse.connect(request);
        return sse;
    }
}
