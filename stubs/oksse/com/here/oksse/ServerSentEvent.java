/*
 * Stand-in for com.here.oksse, the server-sent events client that MercureService is written
 * against; no registry serves it. Only the members that MercureService uses are here.
 */
package com.here.oksse;

import okhttp3.Request;
import okhttp3.Response;

/** One server-sent events stream, reconnected after errors while the listener allows it. */
public interface ServerSentEvent {

    /** Ends the stream; the listener's onClosed runs. */
    void close();

    interface Listener {
        /** The server answered with a 2xx status; events follow. */
        void onOpen(ServerSentEvent sse, Response response);

        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        /** The server sent a retry time; true accepts it as the delay before reconnecting. */
        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        /** The connection failed or was answered with an error; true reconnects. */
        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        void onClosed(ServerSentEvent sse);

        /** Gives the request to reconnect with. */
        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }
}
