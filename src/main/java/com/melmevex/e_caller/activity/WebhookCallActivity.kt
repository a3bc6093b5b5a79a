package com.melmevex.e_caller.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.melmevex.e_caller.R

/**
 * Asks before placing the call that the server requested; the call goes out through the SIM
 * chosen on the main screen (ACTIVE_SIM), or the default account when none is chosen.
 */
class WebhookCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen)

        val number = intent.getStringExtra("number").orEmpty()
        findViewById<TextView>(R.id.number).text = number

        findViewById<Button>(R.id.accceptButton).setOnClickListener {
            val call = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
            val activeSim = getSharedPreferences("DATA", MODE_PRIVATE).getString("ACTIVE_SIM", null)
            if (activeSim != null) {
                val telecomManager = getSystemService(TELECOM_SERVICE) as TelecomManager
                telecomManager.callCapablePhoneAccounts.firstOrNull { it.id == activeSim }?.let {
                    call.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
                }
            }
            startActivity(call)
            finish()
        }
        findViewById<Button>(R.id.rejectButton).setOnClickListener { finish() }
    }
}
