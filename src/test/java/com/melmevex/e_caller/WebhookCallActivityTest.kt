/*
 * Robolectric tests of WebhookCallActivity, which is always opened with +3612345678 in its
 * "number" extra. accept() opens one, checks that the number is shown, presses accept and returns
 * the intent the activity started. The first test reads two such intents, one before and one after
 * ACTIVE_SIM is set, and rejectPlacesNoCall expects no intent at all.
 */
package com.melmevex.e_caller

import android.content.Intent
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.widget.Button
import android.widget.TextView
import com.melmevex.e_caller.activity.WebhookCallActivity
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

@RunWith(RobolectricTestRunner::class)
class WebhookCallActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs the activity through create, start and resume, so its views are in place before
     * findViewById is called.
     */
    private fun open() = Robolectric.buildActivity(
        WebhookCallActivity::class.java,
        Intent(app, WebhookCallActivity::class.java).putExtra("number", "+3612345678")
    ).setup().get()

    private fun accept(): Intent {
        val activity = open()
        assertEquals("+3612345678", activity.findViewById<TextView>(R.id.number).text.toString())
        activity.findViewById<Button>(R.id.accceptButton).performClick()
        assertTrue(activity.isFinishing)
        // Reading nextStartedActivity removes that intent, so the second accept() in a test gets
        // the intent of its own click.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun acceptCallsThroughTheChosenSim() {
        registerPhoneAccount("1")
        val chosen = registerPhoneAccount("2")

        val call = accept()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel", call.data!!.scheme)
        assertEquals("+3612345678", call.data!!.schemeSpecificPart)
        // Two accounts are registered but ACTIVE_SIM is unset, so no account handle is attached to
        // the call.
        assertFalse(call.hasExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))

        // commit() returns only after the write, so the value is in place before the second
        // activity opens.
        preferences().edit().putString("ACTIVE_SIM", "2").commit()
        assertEquals(chosen, accept().getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java))
    }

    @Test
    fun rejectPlacesNoCall() {
        val activity = open()
        activity.findViewById<Button>(R.id.rejectButton).performClick()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
