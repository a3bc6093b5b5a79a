package com.melmevex.e_caller

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.melmevex.e_caller.activity.MainActivity
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun preferences(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE)

/** Runs the main looper until the condition holds, while OkHttp's threads do their work. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(20)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Registers an enabled, call-capable phone account, as a SIM gives one. */
fun registerPhoneAccount(id: String): PhoneAccountHandle {
    val app = RuntimeEnvironment.getApplication()
    val telecomManager = app.getSystemService(TelecomManager::class.java)
    val handle = PhoneAccountHandle(ComponentName(app, MainActivity::class.java), id)
    telecomManager.registerPhoneAccount(
        PhoneAccount.builder(handle, "SIM $id").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build()
    )
    shadowOf(telecomManager).enablePhoneAccount(handle, true)
    return handle
}

/** The text of the notification with that id, as the services post them. */
fun notificationText(id: Int): String? {
    val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    return shadowOf(manager).getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}

/** LOGIN_DATA as the QR code gives it, pointing at a test server. */
fun logIn(server: MockWebServer, mercureUrl: String = server.url("/.well-known/mercure").toString()) {
    val login = JSONObject().put("mercureUrl", mercureUrl).put("mercureTopics", "phone-1,all")
        .put("url", "http://127.0.0.1:${server.port}").put("apiKey", "key")
    preferences().edit().putString("LOGIN_DATA", login.toString()).commit()
}

/** The call log, holding its newest call only. */
class FakeCallLog : ContentProvider() {
    companion object {
        var newest: Array<Any>? = null
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection).apply { newest?.let { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
