/*
 * Runs a foreground service that keeps a websocket open to a server and places phone calls when
 * the server asks. onStartCommand resets the shared status flag, re-registers a call-log observer,
 * reads the saved login data, connects, and posts the persistent notification. The listener
 * subscribes to the phone channel, answers keepalive events and opens WebhookCallActivity for each
 * phone.call event. The "WS_STATUS" entry in the "DATA" preferences holds the connection state:
 * "1" only after the server confirms the subscription, "0" otherwise. Status changes show as
 * heads-up notifications that all reuse one notification id.
 */
package com.melmevex.e_caller.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.CallLog
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.melmevex.e_caller.R
import com.melmevex.e_caller.activity.WebhookCallActivity
import com.melmevex.e_caller.observer.CallObserver
import io.sentry.Sentry
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

class WebsocketService : Service() {
    /**
     * The current connection; it stays null until the first connect, and each later connect
     * replaces it.
     */
    private var webSocket: WebSocket? = null
    /**
     * Holds the service itself, set in onStartCommand, so the listener callbacks and helpers can
     * reach Android APIs.
     */
    private lateinit var context: Service
    private lateinit var sharedPreferences: SharedPreferences
    private var lastIntent: Intent? = null
    private lateinit var callObserver: CallObserver;

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        context = this
        sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE)
        sharedPreferences.edit().putString("WS_STATUS", "0").apply()
        lastIntent = intent

        // onStartCommand can run more than once, so the earlier observer is removed first;
        // otherwise it would stay registered alongside the new one.
        if (this::callObserver.isInitialized) contentResolver.unregisterContentObserver(callObserver)
        // Handler() binds to the calling thread's looper, and onStartCommand runs on the main
        // thread, so observer callbacks arrive there.
        callObserver = CallObserver(this, Handler())
        contentResolver.registerContentObserver(
            CallLog.Calls.CONTENT_URI,
            true,
            callObserver
        )

        startWebsocket()

        // Create a persistent notification
        createNotificationChannel()

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_is_running))
            .setOngoing(true) // Set the notification to be persistent
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .build()

        // Id 1 differs from the fixed id 2 used by showHeadsUpNotification, so status alerts never
        // replace this persistent notification.
        startForeground(1, notification)

        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // runs again only when something starts it.
        return START_NOT_STICKY
    }

    private fun startWebsocket() {
        // Without saved login data, no connection is attempted and the status stays "0". Bad JSON
        // or a missing "url" or "apiKey" field throws, and the catch reports it to Sentry.
        if (sharedPreferences.contains("LOGIN_DATA")) {
            try {
                val jsonObject = sharedPreferences.getString("LOGIN_DATA", "[]")?.let {
                    JSONObject(it)
                }
                if (jsonObject != null) {
                    val url: String = jsonObject.getString("url")
                    val apiKey: String = jsonObject.getString("apiKey")
                    connectWebSocket(url, apiKey)
                }
            } catch (e: Exception) {
                Sentry.captureException(e);
            }
        }
    }

    private fun connectWebSocket(url: String, apiKey: String) {
        // A read timeout of zero disables the read timeout, so an idle socket stays open; liveness
        // is handled by the server's client.is.alive events.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        // The key is sent as a query parameter: a url of "base" becomes "base/phone?apiKey=KEY".
        val request = Request.Builder().url("$url/phone?apiKey=$apiKey").build()

        // A repeated start replaces the earlier socket, so that only one connection places calls.
        webSocket?.close(1000, "Goodbye!")
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                Log.d("Websocket service", "WebSocket connection opened")
                // Opening the socket does not set the status to "1"; that happens only when the
                // server answers this subscribe with channel.subscribe.response.
                webSocket.send("{\"event\":\"channel.subscribe\", \"channel\":\"phone\"}")
                showHeadsUpNotification(
                    getString(R.string.app_server),
                    getString(R.string.server_started)
                )
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                super.onMessage(webSocket, text)
                Log.d("Websocket service", "Received message: $text")
                try {
                    // Text that is not a JSON object is dropped without a report. A JSON object
                    // that lacks "event" throws in getString and goes to Sentry.
                    if (isJSONString(text)) {
                        val jsonObject = JSONObject(text)
                        val event: String = jsonObject.getString("event");
                        // Each event name is tested separately, and any unknown event falls
                        // through with no effect.
                        if (event == "channel.subscribe.response") {
                            sharedPreferences.edit().putString("WS_STATUS", "1").apply()

                            showHeadsUpNotification(
                                getString(R.string.app_server),
                                getString(R.string.server_connected)
                            )
                        }

                        if (event == "client.is.alive") {
                            webSocket.send("{\"event\":\"client.is.alive.response\"}")
                        }

                        if (event == "phone.call") {

                            val number: String = jsonObject.getString("number");
                            if (ActivityCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.CALL_PHONE
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // Without the call permission the request is ignored
                                return
                            }
                            startCall(number)
                            Log.d("Websocket service", "Placed call: $number")
                        }
                    }

                } catch (e: Exception) {
                    Sentry.captureException(e);
                }
            }

            // A clean close only resets the status and notifies; unlike onFailure, it does not
            // reconnect.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)
                Log.d("Websocket service", "WebSocket connection closed")
                sharedPreferences.edit().putString("WS_STATUS", "0").apply()
                Sentry.captureMessage(
                    "WebSocket connection closed $code $reason"
                )
                showHeadsUpNotification(
                    getString(R.string.app_server),
                    getString(R.string.server_closed)
                )
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                Log.d("Websocket service", "WebSocket error: ${t.message}")
                sharedPreferences.edit().putString("WS_STATUS", "0").apply()

                // Reconnects at once by reading the login data again. connectWebSocket closes the
                // stored socket reference before opening a new one, and each failure starts
                // another attempt with no delay.
                startWebsocket();

                // Timeout, connect and protocol failures show a fixed message and are not sent to
                // Sentry; every other error shows its message and is reported.
                if (t is SocketTimeoutException || t is ConnectException || t is ProtocolException) {
                    showHeadsUpNotification(
                        getString(R.string.app_server),
                        getString(R.string.server_error_websocket_timeout)
                    )
                } else {
                    showHeadsUpNotification(
                        getString(R.string.app_server),
                        getString(R.string.server_error) + t.message
                    )
                    Sentry.captureMessage("WebSocket error: ${t.message}")
                    Sentry.captureException(t)
                }
            }
        })
    }

    /**
     * Returns true only for JSON object text; an array such as "[1]" makes the JSONObject
     * constructor throw JSONException, so the result is false.
     */
    fun isJSONString(input: String): Boolean {
        return try {
            JSONObject(input)
            true
        } catch (e: JSONException) {
            false
        }
    }

    /**
     * Does nothing when no socket exists, yet it logs in every case; the boolean that send returns
     * is ignored.
     */
    fun sendMessage(message: String) {
        webSocket?.send(message)
        Log.d("Websocket service", "Sent message: $message")
    }

    /**
     * Code 1000 is a normal closure. When the close handshake finishes, onClosed shows the same
     * server_closed text, which replaces this one because both use id 2.
     */
    private fun disconnectWebSocket() {
        webSocket?.close(1000, "Goodbye!")
        showHeadsUpNotification(
            getString(R.string.app_server),
            getString(R.string.server_closed)
        )
    }

    /**
     * Assumes onStartCommand has run, since callObserver and sharedPreferences are lateinit and
     * are set only there.
     */
    override fun onDestroy() {
        disconnectWebSocket()
        contentResolver.unregisterContentObserver(callObserver)
        sharedPreferences.edit().putString("WS_STATUS", "0").apply()
        Log.d("Websocket service", "Destroyed")
        // This method is called when the service is being destroyed
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()
        // This method is called when the service is created
        Log.d("Websocket service", "Created")

    }

    /**
     * Returning null means clients cannot bind; the service runs only when started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private val CHANNEL_ID = "WebsocketServiceChannel"
    private val HEADS_UP_NOTIFICATION_GROUP = "WebsocketServiceAlertGroup"
    /**
     * Channels exist only from API 26. IMPORTANCE_HIGH lets notifications on this channel show as
     * heads-up, and creating a channel whose id already exists does not add a new one.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.websocet_service_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(
                NotificationManager::class.java
            )
            manager.createNotificationChannel(channel)
        }
    }

    fun startCall(number: String) {
        Log.d("Websocket service", "stating activity")
        val intent = Intent(context, WebhookCallActivity::class.java)
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("number", number)
        context.startActivity(intent)
    }

    /**
     * Reuses the foreground channel with the fixed id 2, so each alert replaces the previous one.
     * setOnlyAlertOnce makes the device sound or vibrate only when no notification with that id is
     * already showing.
     */
    fun showHeadsUpNotification(title: String, content: String) {
        val notificationManager =
            context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setGroup(HEADS_UP_NOTIFICATION_GROUP)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notification = builder.build()

        val notificationId = 2

        // Show the heads-up notification
        notificationManager.notify(notificationId, notification)
    }
}
