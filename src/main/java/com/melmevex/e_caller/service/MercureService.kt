/*
 * Runs a foreground service that keeps a Mercure server-sent-events stream open and places phone
 * calls when the server asks. onStartCommand resets status flags in the "DATA" preferences,
 * registers a call-log observer, opens the stream through startMercure and connectMercure, then
 * posts the ongoing notification. Incoming JSON messages with event "phone.ping" are answered
 * through EcallerApi.pong, and "phone.call" messages launch WebhookCallActivity with the given
 * number. The stream's state is written to MERCURE_STATUS in the shared preferences, and changes
 * are also shown as heads-up notifications on the same channel.
 */
package com.melmevex.e_caller.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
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
import com.here.oksse.OkSse
import com.here.oksse.ServerSentEvent
import com.melmevex.e_caller.R
import com.melmevex.e_caller.activity.WebhookCallActivity
import com.melmevex.e_caller.api.EcallerApi
import com.melmevex.e_caller.observer.CallObserver
import io.sentry.Sentry
import java.net.ConnectException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class MercureService : Service() {
    /**
     * Set in onStartCommand, so startCall, showHeadsUpNotification and the stream listener must
     * not run before the first start command.
     */
    private lateinit var context: MercureService;
    private lateinit var ecallerApi: EcallerApi;
    private lateinit var sharedPreferences: SharedPreferences;
    /**
     * The current stream, replaced on each connectMercure call; null until the first connection is
     * made.
     */
    private var sse: ServerSentEvent? = null;

    /**
     * Shared by the ongoing foreground notification and the heads-up notifications, so all of them
     * use this channel's importance.
     */
    private val CHANNEL_ID = "MercureServiceChannel";
    private val HEADS_UP_NOTIFICATION_GROUP = "MercureServiceAlertGroup";
    private var lastIntent: Intent? = null;
    private lateinit var callObserver: CallObserver;

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        context = this;
        ecallerApi = EcallerApi(context);
        sharedPreferences = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // Reset to "0" on every start command, whatever its value was before.
        sharedPreferences.edit().putString("WS_STATUS", "0").apply();

        lastIntent = intent;

        // A new observer is registered on every start command, in place of an earlier start's one.
        if (this::callObserver.isInitialized) getContentResolver().unregisterContentObserver(this.callObserver);
        this.callObserver = CallObserver(this, Handler())
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, this.callObserver);

        startMercure();

        createNotificationChannel();
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_is_running))
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .build();

        // Id 1 keeps the ongoing notification apart from the heads-up ids 2 and 3, so status posts
        // never replace it.
        startForeground(1, notification);
        // The system will not recreate the service after killing it, so the stream stays down
        // until something starts the service again.
        return Service.START_NOT_STICKY;
    }

    private fun startMercure() {
        // Connects only when LOGIN_DATA exists and holds a non-empty mercureUrl; a missing key or
        // unparsable text throws, and the exception goes to Sentry instead of ending the start.
        if (sharedPreferences.contains("LOGIN_DATA")) {
            try {
                val loginData = sharedPreferences.getString("LOGIN_DATA", "[]");
                val data = if (loginData != null) JSONObject(loginData) else null;
                if (data!=null && data.getString("mercureUrl").isNotEmpty()) {
                    val mercureUrl = data.getString("mercureUrl");
                    val topic = data.getString("mercureTopics");
                    connectMercure(mercureUrl, topic);
                }
            } catch (e: Exception) {
                Sentry.captureException(e);
            }
        }
    }

    private fun connectMercure(mercureUrl: String, topic: String) {
        // Closes any earlier stream first, so a repeated start command does not leave two
        // listeners placing calls.
        disconnectMercure();
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS) // Disable timeouts for SSE
            .build()

        val okSse = OkSse(client);

        val request = Request.Builder()
            .url(mercureUrl+'?'+"topic="+topic.split(",").joinToString("&topic="))
            .addHeader("Accept", "text/event-stream")
            .build()


        this.sse = okSse.newServerSentEvent(request, object : ServerSentEvent.Listener {
            override fun onOpen(sse: ServerSentEvent, response: Response) {
                Log.d("Mercure service", "Mercure connection opened")
                sharedPreferences.edit().putString("MERCURE_STATUS", "1").apply();
                showHeadsUpNotification(getString(R.string.app_server), getString(R.string.server_started))
            }

            override fun onMessage(sse: ServerSentEvent, id: String?, event: String?, message: String?) {
                Log.d("Mercure service", "Mercure message: $message")
                try {
                    // Non-JSON payloads are skipped before parsing; a null message becomes the
                    // text "null", which is not a JSON object, so it is skipped too.
                    if (!isJSONString(message.toString())) return;

                    val msgObject = JSONObject(message.toString())
                    // A message without an "event" field throws here, and the exception is
                    // reported to Sentry by the catch below.
                    if (msgObject.getString("event") == "phone.ping") {
                        ecallerApi.pong();
                    }
                    if (msgObject.getString("event") == "phone.call") {
                        val number = msgObject.getJSONObject("data").getString("number")
                        // Without CALL_PHONE the request is dropped: nothing is logged or
                        // reported.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Permission has not been granted so return
                            return
                        }
                        startCall(number);
                        Log.d("Mercure service", "Placed call: $number");
                    }
                } catch (e: Exception) {
                    Sentry.captureException(e);
                }
            }

            override fun onComment(sse: ServerSentEvent, comment: String?) {
                Log.d("Mercure service", "Mercure comment: $comment")
            }

            // Returning true accepts the retry delay sent by the server.
            override fun onRetryTime(sse: ServerSentEvent, milliseconds: Long): Boolean {
                Log.d("Mercure service", "Mercure retryTime: $milliseconds")
                return true
            }

            // The return value decides whether OkSse reconnects: a 401 response stops it, while
            // connection failures and all other errors keep it retrying.
            override fun onRetryError(sse: ServerSentEvent, throwable: Throwable?, response: Response?): Boolean {

                if (throwable != null) {
                    Sentry.captureException(throwable)
                }

                // Handle Unauthorized
                if (response != null && response.code() == 401) {
                    showHeadsUpNotification(getString(R.string.app_server), getString(R.string.server_error_unauthorized), isAlert = true)
                    // stop retries
                    return false;
                }

                // Handle connection timeouts
                if (throwable is ConnectException) {
                    showHeadsUpNotification(getString(R.string.app_server), getString(R.string.server_error_websocket_timeout), isAlert = true)
                    // keep retrying
                    return true;
                }

                if (throwable != null) {
                    Log.d(
                        "Mercure service",
                        "Mercure retryError: $response" + throwable.message
                    )
                } else {
                    Log.d("Mercure service", "Mercure retryError: $response")
                }


                return true // True to retry, false otherwise
            }

            override fun onClosed(sse: ServerSentEvent) {
                Log.d("Mercure service", "Mercure closed: $sse")
                sharedPreferences.edit().putString("MERCURE_STATUS", "0").apply();
                Sentry.captureMessage("Mercure connection closed $sse");
                showHeadsUpNotification(getString(R.string.app_server), getString(R.string.server_closed))
            }

            // Every reconnect reuses the request built in connectMercure, so the URL and topics
            // stay the same for the life of the stream.
            override fun onPreRetry(event: ServerSentEvent, originalRequest: Request): Request {
                Log.d("Mercure service", "Mercure preRetry: $event")
                return request
            }
        })

    }


    /**
     * True only when the whole input parses as a JSON object; arrays, plain values and malformed
     * text give false.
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
     * The "closed" notification is posted whether or not a stream existed, so it also appears on
     * the first start.
     */
    private fun disconnectMercure() {
        if (sse != null) {
            sse?.close();
        }
        showHeadsUpNotification(getString(R.string.app_server), getString(R.string.server_closed));
    }

    /**
     * Marking MERCURE_STATUS "0" tells readers of the preferences that the stream is down after
     * the service ends.
     */
    override fun onDestroy() {
        disconnectMercure();
        getContentResolver().unregisterContentObserver(this.callObserver);
        sharedPreferences.edit().putString("MERCURE_STATUS", "0").apply();
        Log.d("Websocket service", "Destroyed");
        super.onDestroy();
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null;
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("Websocket service", "Created");
    }

    /**
     * IMPORTANCE_HIGH lets the heads-up notifications pop up; below API 26 channels do not exist,
     * so nothing is created.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.websocet_service_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context, not
     * from an activity.
     */
    fun startCall(number: String) {
        Log.d("Websocket service", "stating activity");
        val intent = Intent(context, WebhookCallActivity::class.java);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("number", number)
        context.startActivity(intent);
    }

    /**
     * Fixed ids, 3 for alerts and 2 otherwise, make each new message replace the previous one of
     * its kind; setOnlyAlertOnce keeps a replacement from sounding again while the earlier one is
     * still shown.
     */
    fun showHeadsUpNotification(title: String, content: String, isAlert: Boolean = false) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setGroup(HEADS_UP_NOTIFICATION_GROUP)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        notificationManager.notify(if(isAlert) 3 else 2, builder.build())
    }
}
