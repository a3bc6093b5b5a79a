package com.melmevex.e_caller

import android.Manifest
import android.content.SharedPreferences
import android.provider.CallLog
import com.melmevex.e_caller.activity.WebhookCallActivity
import com.melmevex.e_caller.service.MercureService
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MercureServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    // Each change of MERCURE_STATUS, with the value that it has when the listener runs.
    private val statuses = mutableListOf<String?>()
    private val statusListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "MERCURE_STATUS") statuses.add(prefs.getString(key, null))
    }

    private fun stream(body: String) = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body)

    private fun startService(vararg answers: MockResponse): MercureService {
        val queue = ArrayDeque(answers.toList())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path.startsWith("/.well-known/mercure")) queue.removeFirstOrNull() ?: MockResponse().setResponseCode(404)
                else MockResponse().setBody("{}")
        }
        logIn(server)
        preferences().registerOnSharedPreferenceChangeListener(statusListener)
        return Robolectric.buildService(MercureService::class.java).create().startCommand(0, 1).get()
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun streamAnswersPingsAndOpensCalls() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        startService(stream(": welcome\n\ndata: [1]\n\ndata: {\"event\":\"phone.ping\"}\n\n" +
            "id: 7\nevent: message\ndata: {\"event\":\"phone.call\",\"data\":{\"number\":\"+3612345678\"}}\n\n"))

        val subscribe = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/.well-known/mercure?topic=phone-1&topic=all", subscribe.path)
        assertEquals("text/event-stream", subscribe.getHeader("Accept"))
        assertEquals("/phone/pong?apiKey=key", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        waitUntil { statuses.size == 2 }
        assertEquals("0", preferences().getString("MERCURE_STATUS", null))
        assertEquals("Connection to the server closed", notificationText(2))
        val call = shadowOf(app).nextStartedActivity
        assertEquals(WebhookCallActivity::class.java.name, call.component!!.className)
        assertEquals("+3612345678", call.getStringExtra("number"))
    }

    @Test
    fun callWithoutPermissionIsDropped() {
        startService(stream("data: {\"event\":\"phone.call\",\"data\":{\"number\":\"+3612345678\"}}\n\n"))
        waitUntil { statuses.size == 2 }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun serverErrorsAreRetriedUntilUnauthorized() {
        startService(MockResponse().setResponseCode(500), MockResponse().setResponseCode(401))
        waitUntil { notificationText(3) == "The server refused the login (unauthorized)" }
        Thread.sleep(3500)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun refusedConnectionIsRetriedWithTimeoutAlert() {
        server.start()
        server.shutdown()
        val service = startService()
        waitUntil { notificationText(3) == "The server cannot be reached (timeout)" }

        MockWebServer().use { hub ->
            hub.enqueue(stream(": welcome\n\n").throttleBody(1, 1, TimeUnit.SECONDS))
            hub.start(server.port)
            waitUntil { statuses == listOf("1") }
            service.onDestroy()
        }
    }

    @Test
    fun destroyClosesTheStream() {
        val service = startService(stream(": welcome\n\n").throttleBody(1, 1, TimeUnit.SECONDS))
        waitUntil { statuses == listOf("1") }
        service.onDestroy()
        waitUntil { statuses == listOf("1", "0") }
    }

    @Test
    fun newCallIsReportedOnce() {
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        logIn(server, mercureUrl = "")
        val service = Robolectric.buildService(MercureService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        assertEquals(1, shadowOf(app.contentResolver).getContentObservers(CallLog.Calls.CONTENT_URI).size)

        FakeCallLog.newest = arrayOf("+3612345678", CallLog.Calls.OUTGOING_TYPE, 42L, 1700000000000L)
        app.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        idle()
        val report = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/phone/call-log?apiKey=key", report.path)
        assertEquals(
            JSONObject().put("number", "+3612345678").put("type", 2).put("duration", 42).put("date", 1700000000000L).toString(),
            report.body.readUtf8()
        )

        app.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        idle()
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))

        service.destroy()
        assertEquals(0, shadowOf(app.contentResolver).getContentObservers(CallLog.Calls.CONTENT_URI).size)
    }
}
