/*
 * Declares a Retrofit call that fetches the latest app version details as UpdateInfo.
 */
package com.melmevex.e_caller.service

import com.melmevex.e_caller.model.UpdateInfo
import retrofit2.http.GET

interface UpdateService {
    @GET("https://app-updates.example/android_latest_version.json")
    suspend fun checkForUpdate(): UpdateInfo
}
