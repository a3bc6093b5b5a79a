package com.melmevex.e_caller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import com.journeyapps.barcodescanner.CaptureActivity
import com.melmevex.e_caller.activity.MainActivity
import com.melmevex.e_caller.service.MercureService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val loginData = """{"mercureUrl":"","mercureTopics":"t","url":"http://127.0.0.1:1","apiKey":"k"}"""

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun statusFollowsMercureStatus() {
        val activity = start()
        val wsStatus = activity.findViewById<Switch>(R.id.wsStatus)
        val login = activity.findViewById<Button>(R.id.login)
        val logout = activity.findViewById<Button>(R.id.logout)
        assertFalse(wsStatus.isChecked)
        assertEquals(View.VISIBLE, login.visibility)
        assertEquals(View.GONE, logout.visibility)

        preferences().edit().putString("MERCURE_STATUS", "1").commit()
        assertTrue(wsStatus.isChecked)
        assertEquals(View.GONE, login.visibility)
        assertEquals(View.VISIBLE, logout.visibility)

        preferences().edit().putString("MERCURE_STATUS", "0").commit()
        assertFalse(wsStatus.isChecked)
        assertEquals(View.VISIBLE, login.visibility)
    }

    @Test
    fun loginScansAndStartsTheService() {
        val activity = start()
        activity.findViewById<Button>(R.id.login).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent())
        assertEquals("Scanning canceled", ShadowToast.getTextOfLatestToast())
        assertFalse(preferences().contains("LOGIN_DATA"))
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", loginData))
        assertEquals("Scanning complete", ShadowToast.getTextOfLatestToast())
        assertEquals(loginData, preferences().getString("LOGIN_DATA", null))
        assertEquals(MercureService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun logoutStopsTheServiceAndForgetsTheLogin() {
        preferences().edit().putString("LOGIN_DATA", loginData).putString("MERCURE_STATUS", "1").commit()
        val activity = start()
        activity.findViewById<Button>(R.id.logout).performClick()
        assertEquals(MercureService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(preferences().contains("LOGIN_DATA"))
    }

    @Test
    fun simChoiceIsListedSavedAndRestored() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        registerPhoneAccount("1")
        registerPhoneAccount("2")
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("Home").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Work").buildSubscriptionInfo()
        )

        val spinner = start().findViewById<Spinner>(R.id.phoneAccountSpinner)
        assertEquals(listOf("#1 Home", "#2 Work"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        spinner.setSelection(1)
        idle()
        assertEquals("2", preferences().getString("ACTIVE_SIM", null))

        assertEquals(1, start().findViewById<Spinner>(R.id.phoneAccountSpinner).selectedItemPosition)
    }

    @Test
    fun grantedPermissionsFillTheSpinnerAndStartTheService() {
        preferences().edit().putString("LOGIN_DATA", loginData).commit()
        val activity = start()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE),
            request.requestedPermissions.toList()
        )
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(*request.requestedPermissions)
        registerPhoneAccount("1")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(1, activity.findViewById<Spinner>(R.id.phoneAccountSpinner).count)
        assertEquals(MercureService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun batteryOptimizationIsRequestedOnlyWhenNotExempt() {
        val activity = start()
        shadowOf(activity).clearNextStartedActivities()
        activity.requestIgnoreBatteryOptimizations(activity)
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.melmevex.e_caller", request.dataString)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        activity.requestIgnoreBatteryOptimizations(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
