package com.melmevex.e_caller.model

/**
 * The update JSON that UpdateService fetches: {"versionCode": …, "apkUrl": "…"}.
 */
data class UpdateInfo(val versionCode: Long, val apkUrl: String)
