/*
 * Fetches the newest published build's details from the relay over HTTP and reads the installed
 * version code, leaving the comparison to the caller. fetch derives the base address from the
 * stored server URL, runs a blocking GET on a shared client and maps the JSON body to Info.
 */
package com.alrora.bridge

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** 版本检查：GET <httpBase>/api/app-version，与已装版本号比较由调用方完成。 */
object AppUpdate {

    class Info(val versionCode: Long, val versionName: String, val size: Long, val notes: String, val url: String)

    /**
     * Built on first use and reused by every fetch; the 10-second connect and read timeouts bound
     * how long the blocking call can hang.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /** Latest published build; null when no relay address is set. Network and HTTP errors throw. */
    fun fetch(): Info? {
        val base = Codes.httpBase(Prefs.serverUrl()) ?: return null
        // execute() blocks, so fetch must run off the main thread; use closes the response even
        // when the status check throws.
        val body = client.newCall(Request.Builder().url("$base/api/app-version").build()).execute().use { resp ->
            if (resp.code != 200) throw IOException("HTTP ${resp.code}")
            resp.body?.string().orEmpty()
        }
        val o = JSONObject(body)
        // The opt getters return defaults for absent keys instead of throwing, so a body lacking
        // some fields still gives an Info, while a body that is not JSON makes the JSONObject
        // constructor throw.
        return Info(o.optLong("versionCode"), o.optString("versionName"), o.optLong("size"), o.optString("notes"), o.optString("url"))
    }

    fun currentVersionCode(ctx: Context): Long =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
}
