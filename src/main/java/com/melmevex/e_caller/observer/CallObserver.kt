package com.melmevex.e_caller.observer

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.CallLog
import com.melmevex.e_caller.api.EcallerApi
import io.sentry.Sentry

/**
 * Watches the call log and reports its newest call (number, type, duration, date) to the server,
 * once per call.
 */
class CallObserver(private val context: Context, handler: Handler) : ContentObserver(handler) {
    private val ecallerApi = EcallerApi(context)

    override fun onChange(selfChange: Boolean) {
        try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE),
                null,
                null,
                CallLog.Calls.DATE + " DESC"
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val date = cursor.getLong(3)
                    if (date != lastReportedDate) {
                        lastReportedDate = date
                        ecallerApi.reportCall(cursor.getString(0), cursor.getInt(1), cursor.getLong(2), date)
                    }
                }
            }
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    companion object {
        // Shared, as both services register an observer of their own.
        private var lastReportedDate = 0L
    }
}
