/*
 * Stand-in for com.here.oksse, the server-sent events client that MercureService is written
 * against; no registry serves it. This is its stream: connection, parsing and reconnection.
 */
package com.here.oksse;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

final class RealServerSentEvent implements ServerSentEvent, Callback {
    private final OkHttpClient client;
    private final Listener listener;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile Call call;
    private volatile long retryTime = 3000;
    private String lastId;

    RealServerSentEvent(OkHttpClient client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    void connect(Request request) {
        // This stub sends the request unchanged, while oksse adds an Accept header for
        // text/event-stream and, once an id has been read, a Last-Event-Id header; here lastId
        // only reaches onMessage.
        call = client.newCall(request);
        call.enqueue(this);
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            call.cancel();
            listener.onClosed(this);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        retry(call, e, null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) {
            response.close();
            retry(call, null, response);
            return;
        }
        try (Response open = response) {
            listener.onOpen(this, open);
            read(open.body().source());
        } catch (IOException e) {
            retry(call, e, response);
            return;
        }
        // The server ended the stream.
        if (closed.compareAndSet(false, true)) {
            listener.onClosed(this);
        }
    }

    private void retry(Call failed, Throwable throwable, Response response) {
        if (closed.get() || !listener.onRetryError(this, throwable, response)) {
            return;
        }
        try {
            Thread.sleep(retryTime);
        } catch (InterruptedException e) {
            return;
        }
        if (!closed.get()) {
            connect(listener.onPreRetry(this, failed.request()));
        }
    }

    /** Reads events until the stream ends: fields up to each blank line make one event. */
    private void read(BufferedSource source) throws IOException {
        StringBuilder data = new StringBuilder();
        String event = null;
        String line;
        while (!closed.get() && (line = source.readUtf8Line()) != null) {
            if (line.isEmpty()) {
                if (data.length() > 0) {
                    listener.onMessage(this, lastId, event, data.substring(0, data.length() - 1));
                }
                data.setLength(0);
                event = null;
            } else if (line.startsWith(":")) {
                listener.onComment(this, line.substring(1).trim());
            } else {
                int colon = line.indexOf(':');
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                switch (field) {
                    case "data":
                        data.append(value).append('\n');
                        break;
                    case "event":
                        event = value;
                        break;
                    case "id":
                        lastId = value;
                        break;
                    case "retry":
                        try {
                            long milliseconds = Long.parseLong(value);
                            if (listener.onRetryTime(this, milliseconds)) {
                                retryTime = milliseconds;
                            }
                        } catch (NumberFormatException ignored) {
                            // The spec ignores a retry that is not a number.
                        }
                        break;
                    default:
                        // The spec ignores unknown fields.
                }
            }
        }
    }
}
