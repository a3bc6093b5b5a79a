/*
 * Runs WebsocketService under Robolectric against a MockWebServer whose responses upgrade to
 * websockets handled by Server. Every text the phone sends, and a "closed <code>" line when the
 * phone closes, lands in fromPhone, which the test thread reads with a ten-second limit.
 * startService queues one response per connection attempt, calls logIn with the server, then
 * creates and starts the service. A test that destroys the service itself sets service to null, so
 * stop() does not destroy it a second time.
 */
package com.melmevex.e_caller

import android.Manifest
import android.content.Intent
import android.provider.CallLog
import com.melmevex.e_caller.activity.WebhookCallActivity
import com.melmevex.e_caller.service.WebsocketService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebsocketServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Filled on OkHttp's threads and drained on the test thread; the blocking queue lets the test
     * wait for each message in turn.
     */
    private val fromPhone = LinkedBlockingQueue<String>()
    private var service: WebsocketService? = null

    /** The server side of one connection: it answers channel.subscribe as the e_caller server does. */
    private inner class Server : WebSocketListener() {
        /**
         * Set in onOpen. A test reads it only after the phone's subscribe message has arrived, and
         * that message comes after the open.
         */
        lateinit var socket: WebSocket

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            fromPhone.add(text)
            // Every text from the phone must be JSON with an "event" field, since getString throws
            // otherwise.
            if (JSONObject(text).getString("event") == "channel.subscribe") {
                webSocket.send("""{"event":"channel.subscribe.response"}""")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            fromPhone.add("closed $code")
            webSocket.close(code, null)
        }
    }

    private fun startService(vararg answers: MockResponse) {
        answers.forEach { server.enqueue(it) }
        logIn(server)
        service = Robolectric.buildService(WebsocketService::class.java, Intent(app, WebsocketService::class.java))
            .create().startCommand(0, 1).get()
    }

    /**
     * Gives null after ten seconds without a message, so a missing message fails an assertion
     * instead of hanging the test.
     */
    private fun nextFromPhone() = fromPhone.poll(10, TimeUnit.SECONDS)

    @After
    fun stop() {
        // Without a login, a failure of the closing socket does not reconnect after the test.
        preferences().edit().remove("LOGIN_DATA").commit()
        service?.onDestroy()
        server.shutdown()
    }

    @Test
    fun subscribesAnswersAndOpensCalls() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val connection = Server()
        startService(MockResponse().withWebSocketUpgrade(connection))
        assertEquals("/phone?apiKey=key", server.takeRequest().path)
        assertEquals("phone", JSONObject(nextFromPhone()).getString("channel"))
        waitUntil { preferences().getString("WS_STATUS", null) == "1" }

        // A text that is not JSON comes first; the alive answer that follows shows the service
        // went on reading after it.
        connection.socket.send("not json")
        connection.socket.send("""{"event":"client.is.alive"}""")
        assertEquals("""{"event":"client.is.alive.response"}""", nextFromPhone())

        connection.socket.send("""{"event":"phone.call","number":"+3612345678"}""")
        // The phone.call message is handled on OkHttp's thread, so the test polls; peek leaves the
        // intent for the next line to take.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val call = shadowOf(app).nextStartedActivity
        assertEquals(WebhookCallActivity::class.java.name, call.component!!.className)
        assertEquals("+3612345678", call.getStringExtra("number"))

        service!!.onDestroy()
        service = null
        assertEquals("closed 1000", nextFromPhone())
        assertEquals("0", preferences().getString("WS_STATUS", null))
    }

    @Test
    fun droppedConnectionReconnects() {
        startService(
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST),
            MockResponse().withWebSocketUpgrade(Server())
        )
        // The first response drops the connection right after the request, so a second request
        // shows that the service reconnected by itself.
        waitUntil { server.requestCount == 2 }
        assertEquals("channel.subscribe", JSONObject(nextFromPhone()).getString("event"))
        waitUntil { preferences().getString("WS_STATUS", null) == "1" }
    }

    @Test
    fun repeatedStartKeepsOneConnectionAndObserver() {
        startService(MockResponse().withWebSocketUpgrade(Server()), MockResponse().withWebSocketUpgrade(Server()))
        assertEquals("channel.subscribe", JSONObject(nextFromPhone()).getString("event"))
        service!!.onStartCommand(Intent(app, WebsocketService::class.java), 0, 2)
        // Both Server listeners feed the same queue, so the old socket's close and the new
        // subscribe can arrive in either order; the subscribe is matched as exact text, space
        // included.
        assertEquals(setOf("closed 1000", """{"event":"channel.subscribe", "channel":"phone"}"""), setOf(nextFromPhone(), nextFromPhone()))
        assertEquals(1, shadowOf(app.contentResolver).getContentObservers(CallLog.Calls.CONTENT_URI).size)

        service!!.onDestroy()
        service = null
        assertEquals(0, shadowOf(app.contentResolver).getContentObservers(CallLog.Calls.CONTENT_URI).size)
    }
}
