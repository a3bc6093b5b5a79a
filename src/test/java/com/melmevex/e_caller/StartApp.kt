package com.melmevex.e_caller

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CallLog
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.journeyapps.barcodescanner.CaptureActivity
import com.melmevex.e_caller.activity.MainActivity
import com.melmevex.e_caller.service.WebsocketService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast

/**
 * The start (README): runs the app in Robolectric and does Android's part and no more. The user
 * grants the permissions that it asks for; the device has two SIMs; the scanner answers with -Dscan; Android starts the
 * services and activities that the app starts (WebsocketService by intent with -Dwebsocket, once
 * LOGIN_DATA is there);
 * a placed call goes into the call log. It prints each screen when it changes and presses the
 * buttons named in -Dpress (once each), running the main looper until it is stopped.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<Activity>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val printed = mutableMapOf<String, String>()
    private val toPress = System.getProperty("press", "").split(",").filter { it.isNotBlank() }.toMutableList()
    private val pressNow = mutableListOf<Button>()

    @Test
    fun run() {
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        registerPhoneAccount("1")
        registerPhoneAccount("2")
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("Home").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Work").buildSubscriptionInfo()
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activities.add(main)
        shadowOf(main).lastRequestedPermission?.let { request ->
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        if (System.getProperty("scan") != null) toPress.add(0, main.getString(R.string.login_button))
        var startWebsocket = System.getProperty("websocket") != null
        while (true) {
            if (startWebsocket && preferences().contains("LOGIN_DATA")) {
                app.startService(Intent(app, WebsocketService::class.java))
                startWebsocket = false
            }
            startWhatTheAppStarts(main)
            activities.filter { it.isFinishing }.forEach { println("Closed: ${it.javaClass.simpleName}") }
            activities.removeAll { it.isFinishing }
            activities.forEach { show(it.javaClass.simpleName, describe(it.window.decorView)) }
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
                val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { dialog.getButton(it) }
                show("Dialog", "${shadowOf(dialog).title}: ${shadowOf(dialog).message} " + buttons.joinToString(" ") { "[${it.text}]" })
                pressNow.addAll(buttons.filter { it.text in toPress })
            }
            show("Toast", ShadowToast.getTextOfLatestToast() ?: "")
            show("Notifications", shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .joinToString(" | ") { it.extras.getCharSequence("android.text").toString() })
            show("Downloads queued", shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount.toString())
            show("Preferences", preferences().all.toSortedMap().toString())
            pressNow.forEach {
                println("Pressing [${it.text}]")
                toPress.remove(it.text.toString())
                it.performClick()
            }
            pressNow.clear()
            idle()
            Thread.sleep(100)
        }
    }

    private fun startWhatTheAppStarts(main: MainActivity) {
        shadowOf(main).nextStartedActivityForResult?.let {
            if (it.intent.component?.className == CaptureActivity::class.java.name) {
                shadowOf(main).receiveResult(it.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", System.getProperty("scan")))
            }
        }
        shadowOf(app).nextStartedActivity?.let { intent ->
            println("Started: $intent")
            if (intent.component?.className?.startsWith("com.melmevex.e_caller.") == true) {
                activities.add(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get())
            } else if (intent.action == Intent.ACTION_CALL) {
                val account = intent.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java)
                println("Calling ${intent.data!!.schemeSpecificPart} through phone account ${account?.id ?: "(default)"}")
                FakeCallLog.newest = arrayOf(intent.data!!.schemeSpecificPart, CallLog.Calls.OUTGOING_TYPE, 0L, System.currentTimeMillis())
                app.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
            }
        }
        shadowOf(app).nextStartedService?.let { intent ->
            println("Started service: ${intent.component!!.shortClassName}")
            val name = intent.component!!.className
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, 1)
        }
        shadowOf(app).nextStoppedService?.let { intent ->
            println("Stopped service: ${intent.component!!.shortClassName}")
            services.remove(intent.component!!.className)?.destroy()
        }
    }

    private fun describe(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is ViewGroup -> (0 until view.childCount).map { describe(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        view is Switch -> "<${view.text}: ${if (view.isChecked) "on" else "off"}>"
        view is Button -> "[${view.text}]".also { if (view.text in toPress) pressNow.add(view) }
        view is TextView -> "\"${view.text}\""
        view is Spinner -> "{SIM: ${view.selectedItem ?: "none"} of ${view.count}}"
        else -> ""
    }

    private fun show(name: String, text: String) {
        if ((printed.put(name, text) ?: "") != text) println("$name: $text")
    }
}
