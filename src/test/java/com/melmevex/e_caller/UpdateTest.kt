package com.melmevex.e_caller

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import com.melmevex.e_caller.activity.MainActivity
import java.io.FileInputStream
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The update server is app-updates.example:443, which the test JVM's hosts file puts here. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun startServer() {
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream("target/test.p12").use { keyStore.load(it, "changeit".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, "changeit".toCharArray())
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagers.keyManagers, null, null)
        server.useHttps(sslContext.socketFactory, false)
        server.start(443)
    }

    @After
    fun stopServer() = server.shutdown()

    private fun startWithAnswer(body: String) {
        server.enqueue(MockResponse().setBody(body))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("/android_latest_version.json", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
    }

    /** Answers a newer version, presses Yes and gives the id and request of the queued download. */
    private fun acceptUpdate(): Pair<Long, DownloadManager.Request> {
        startWithAnswer("""{"versionCode": 2, "apkUrl": "https://app-updates.example/e_caller.apk"}""")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Update available", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        shadowOf(app).clearNextStartedActivities()
        val downloadManager = app.getSystemService(DownloadManager::class.java)
        waitUntil { shadowOf(downloadManager).requestCount == 1 }
        val queued = downloadManager.query(DownloadManager.Query()).apply { moveToFirst() }
        val id = queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        return id to shadowOf(downloadManager).getRequest(id)
    }

    private fun completeDownload(id: Long, status: Int, request: DownloadManager.Request) {
        shadowOf(request).status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        val (id, request) = acceptUpdate()
        assertEquals("https://app-updates.example/e_caller.apk", shadowOf(request).uri.toString())
        completeDownload(id, DownloadManager.STATUS_SUCCESSFUL, request)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun failedDownloadInstallsNothing() {
        val (id, request) = acceptUpdate()
        completeDownload(id, DownloadManager.STATUS_FAILED, request)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun sameVersionOrMalformedAnswerShowsNothing() {
        startWithAnswer("""{"versionCode": 1, "apkUrl": "https://app-updates.example/e_caller.apk"}""")
        startWithAnswer("not json")
        Thread.sleep(500)
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
