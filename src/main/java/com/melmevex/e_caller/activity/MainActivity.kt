/*
 * Runs the app's main screen, which shows the connection state, logs in by scanning a code or logs
 * out, chooses the call-capable SIM account, and offers self-updates. Login data and the chosen
 * account id live in the private "DATA" preferences, which both the UI and the service start
 * checks read. MercureService is started only when LOGIN_DATA exists and READ_CALL_LOG is granted,
 * checked on create, after a scan and after permission results. On every create an update check
 * runs, and a newer version code leads through a dialog, a DownloadManager download and an install
 * intent.
 */
package com.melmevex.e_caller.activity

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope

import com.google.zxing.integration.android.IntentIntegrator
import com.melmevex.e_caller.R
import com.melmevex.e_caller.SharedPreferenceLiveData
import com.melmevex.e_caller.service.MercureService
import com.melmevex.e_caller.service.UpdateService

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.launch

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : ComponentActivity() {

    private lateinit var sharedPreferenceLiveData: SharedPreferenceLiveData
    /**
     * Assigned in onCreate before the spinner and result callbacks read it, so those must not run
     * before onCreate sets it.
     */
    internal lateinit var sharedPreferences: SharedPreferences

    private var updateInfoUrl: String = "https://updates.example/android_latest_version.json"

    /**
     * Pairs the telecom phone account id, which is what gets saved as ACTIVE_SIM, with the label
     * the spinner shows.
     */
    data class SimInfo(val accountId: String, val simName: String)

    /**
     * Finishes this instance, then relaunches with the same intent, so a fresh instance runs
     * onCreate again.
     */
    private fun refreshActivity() {
        finish()
        startActivity(getIntent())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Runs before the preferences are loaded because it does not use them.
        checkForUpdate()

        sharedPreferences = this.getSharedPreferences("DATA", MODE_PRIVATE)

        sharedPreferenceLiveData = SharedPreferenceLiveData(sharedPreferences, "MERCURE_STATUS")

        val wsStatus: Switch = findViewById(R.id.wsStatus)
        val logoutButton = findViewById<Button>(R.id.logout)
        val loginButton = findViewById<Button>(R.id.login)

        // A value of "1" counts as connected; any other value, null included, shows the login
        // button instead.
        sharedPreferenceLiveData.observe(this, {
            if (it == "1") {
                wsStatus.isChecked = true
                logoutButton.visibility = View.VISIBLE
                loginButton.visibility = View.GONE
            } else {
                wsStatus.isChecked = false
                logoutButton.visibility = View.GONE
                loginButton.visibility = View.VISIBLE
            }
        })

        val login = findViewById<Button>(R.id.login)
        // The scanner reports back through onActivityResult, where the scanned text becomes
        // LOGIN_DATA.
        login.setOnClickListener {
            try {
                val integrator = IntentIntegrator(this)
                integrator.setOrientationLocked(true)
                integrator.setPrompt(getString(R.string.scan_barcode))
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                integrator.setBarcodeImageEnabled(true)
                integrator.setBeepEnabled(false)
                integrator.initiateScan()
            } catch (e: Exception) {
                // Failures to launch the scanner are only logged, and the user gets no message.
                SentryLogcatAdapter.e("main activity register", e.toString())
            }
        }

        val logout = findViewById<Button>(R.id.logout)
        // Clears only the service and LOGIN_DATA; the switch and buttons change only when
        // MERCURE_STATUS changes, and this listener does not write it.
        logout.setOnClickListener {
            stopService(Intent(this, MercureService::class.java))
            sharedPreferences
                .edit()
                .remove("LOGIN_DATA")
                .apply()
        }
        val spinner: Spinner = findViewById(R.id.phoneAccountSpinner)
        // Without READ_PHONE_STATE this leaves the spinner empty, and onRequestPermissionsResult
        // fills it again once the user answers.
        populatePhoneAccountSpinner(this, spinner)

        // Keeps only permissions not yet granted, so no request is shown when all four are already
        // held.
        val missingPermissions = arrayOf(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), 1)
        }

        if (sharedPreferences.contains("LOGIN_DATA") && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALL_LOG
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startService(Intent(this, MercureService::class.java))
        }
    }

    /**
     * Opens the system exemption prompt only while the app is not already exempt, so repeat calls
     * do nothing after the user allows it.
     */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packageName = context.packageName

        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = "package:$packageName".toUri()
            context.startActivity(intent)
        }
    }

    /**
     * Matches by string form because the account id is a String and subscriptionId is an Int. For
     * example, account id "2" matches subscription 2 and gives "#2 " plus the display name, with "
     * | " and the number appended on API 33+ when READ_PHONE_NUMBERS is granted. Without
     * READ_PHONE_STATE, or with no match, it returns "Unknown SIM".
     */
    private fun getSimNameById(context: Context, simId: Any): String {
        var simName: String = "Unknown SIM" // Default if not found
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val subscriptionManager = SubscriptionManager.from(context) // Get active SIM info
            val activeSubscriptions = subscriptionManager.activeSubscriptionInfoList

            activeSubscriptions?.forEach { subscriptionInfo ->
                if (subscriptionInfo.subscriptionId.toString() == simId.toString()) {
                    simName = "#" + simId.toString() + " " + subscriptionInfo.displayName
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            simName = simName + " | " + subscriptionManager.getPhoneNumber(subscriptionInfo.subscriptionId)

                        }
                    }
                    // Stops at the first matching subscription.
                    return simName
                }
            }
        }
        return simName
    }

    fun populatePhoneAccountSpinner(context: Context, spinner: Spinner) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val phoneAccounts = telecomManager.callCapablePhoneAccounts

            // Builds the list once; the adapter labels, the restored selection and the click
            // handler all index into it in the same order.
            val simInfoList: List<SimInfo> = phoneAccounts.map { account ->
                val simId = account.id
                val simName = getSimNameById(this, simId)
                SimInfo(accountId = account.id!!, simName = simName)
            }

            val adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_item,
                simInfoList.map { it.simName }.toTypedArray() // Display SIM names
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter

            // Looks up the saved account id among the current accounts so that the spinner shows
            // the earlier choice.
            if (sharedPreferences.contains("ACTIVE_SIM")) {
                spinner.setSelection(
                    simInfoList.map { it.accountId }.toTypedArray().indexOf(
                        sharedPreferences.getString("ACTIVE_SIM", "")
                    )
                )
            }

            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The position indexes simInfoList directly because the adapter was built from
                    // that list in the same order.
                    val selectedSimId = simInfoList[position].accountId
                    sharedPreferences
                        .edit()
                        .putString(
                            "ACTIVE_SIM",
                            selectedSimId
                        )
                        .apply()

                    // Spinner also calls this for the initial selection, so ACTIVE_SIM is written
                    // even when the user picks nothing.
                    Log.d("Selected SIM ID", selectedSimId)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results are parsed here.
        if (resultCode == RESULT_OK) {
            // Returns null for request codes that did not come from the scanner.
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (result != null) {
                if (result.contents == null) {
                    Toast.makeText(
                        this,
                        getString(R.string.scanning_canceled),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.scanning_complete),
                        Toast.LENGTH_LONG
                    ).show()

                    // Stores the raw scanned text, and both the logout and the service start
                    // checks depend on this key.
                    sharedPreferences
                        .edit()
                        .putString(
                            "LOGIN_DATA",
                            result.contents.toString()
                        )
                        .apply()

                    startService(Intent(this, MercureService::class.java))
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val spinner: Spinner = findViewById(R.id.phoneAccountSpinner)
        populatePhoneAccountSpinner(this, spinner)
        if (sharedPreferences.contains("LOGIN_DATA") && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALL_LOG
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startService(Intent(this, MercureService::class.java))
        }
    }

    private fun checkForUpdate() {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://updates.example")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val updateService: UpdateService = retrofit.create(UpdateService::class.java)

        // longVersionCode exists only from API 28, so older devices widen the int versionCode
        // instead.
        val currentVersionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.packageManager.getPackageInfo(this.packageName, 0).longVersionCode
        } else {
            this.packageManager.getPackageInfo(this.packageName, 0).versionCode.toLong()
        }


        // lifecycleScope is bound to the activity and the main thread, so the dialog can be shown
        // directly and the work is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val updateInfo = updateService.checkForUpdate()
                // For example, installed 41 and server 42 shows the prompt, while equal or lower
                // codes do nothing.
                if (updateInfo.versionCode > currentVersionCode) {
                    promptForUpdate(updateInfo.apkUrl)
                }
            } catch (e: Exception) {
                // Network or parse failures only print a trace, and the screen works as if no
                // update exists.
                e.printStackTrace()
            }
        }
    }

    private fun promptForUpdate(apkUrl: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.update_available))
        builder.setMessage(getString(R.string.update_available_description))
        builder.setPositiveButton("Yes") { _, _ -> downloadAndInstallApk(apkUrl) }
        builder.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    private fun downloadAndInstallApk(apkUrl: String) {
        val request = DownloadManager.Request(Uri.parse(apkUrl))
        request.setTitle(getString(R.string.downloading_update))
        request.setDescription(getString(R.string.downloading_update_description))
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Saves to the app's own external files folder, so no storage permission is requested.
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "update.apk")

        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = manager.enqueue(request)

        // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so the receiver checks the id
        // first.
        this.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent gives null, which never equals downloadId, so such broadcasts are
                // ignored as well.
                if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
                // There is no file when the download failed or was removed.
                val apkUri = manager.getUriForDownloadedFile(downloadId)
                apkUri?.let { installApk(it) }
                // Unregisters only after its own download finishes and stays registered through
                // other downloads.
                unregisterReceiver(this)
            }
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    private fun installApk(apkUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the download's content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
