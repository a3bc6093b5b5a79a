package com.melmevex.e_caller.api

import android.content.Context
import io.sentry.Sentry
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * REST client of the e_caller server named in LOGIN_DATA (`url`, `apiKey`). Requests run on
 * OkHttp's own threads, so callers on the main thread never wait for the network.
 */
class EcallerApi(context: Context) {
    private val sharedPreferences = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)

    /** Answers the server's phone.ping: the phone is alive. */
    fun pong() {
        post("pong", JSONObject())
    }

    /** Reports one call of the call log. */
    fun reportCall(number: String?, type: Int, duration: Long, date: Long) {
        post(
            "call-log",
            JSONObject().put("number", number).put("type", type).put("duration", duration).put("date", date)
        )
    }

    private fun post(path: String, body: JSONObject) {
        val loginData = JSONObject(sharedPreferences.getString("LOGIN_DATA", "{}")!!)
        val request = Request.Builder()
            .url(loginData.getString("url") + "/phone/" + path + "?apiKey=" + loginData.getString("apiKey"))
            .post(RequestBody.create(JSON, body.toString()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Sentry.captureException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    companion object {
        private val JSON = MediaType.get("application/json; charset=utf-8")
        private val client = OkHttpClient()
    }
}
