/*
 * Persists the bridge's connection settings, serial-port settings and assorted flags in one
 * private SharedPreferences file, with each value under its own key and a default returned when
 * the key is absent. Every setter ends in apply(), so writes are queued rather than committed
 * before returning. The file also checks serial parameters that arrive from the remote side
 * against fixed allow-lists, turning parity text into the same integer code that loadSerial reads.
 */
package com.alrora.bridge

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** 连接参数 + 串口设置 + 偏好位 持久化(SharedPreferences)。 */
object Prefs {
    private const val NAME = "bridge_prefs"

    /**
     * Goes through applicationContext, so any Context passed in resolves to the same private file.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    // ── 连接参数(公网桥) ──
    const val DEFAULT_URL = "https://bridge-relay.example/ws"

    /** The relay the app talks to; the JVM property bridge.server points it elsewhere (runs on this machine). */
    fun serverUrl(): String = System.getProperty("bridge.server") ?: "https://serial-hub.example/ws"

    /**
     * Absent keys fall back to DEFAULT_URL, an empty code and label, and auto-reconnect on; the ?:
     * covers getString's nullable return.
     */
    fun loadCloud(ctx: Context): CloudParams = sp(ctx).let {
        CloudParams(
            url = it.getString("url", DEFAULT_URL) ?: DEFAULT_URL,
            code = it.getString("code", "") ?: "",
            label = it.getString("label", "") ?: "",
            autoReconnect = it.getBoolean("auto", true)
        )
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * crash right after can still lose the change.
     */
    fun saveCloud(ctx: Context, p: CloudParams) = sp(ctx).edit()
        .putString("url", p.url)
        .putString("code", p.code)
        .putString("label", p.label)
        .putBoolean("auto", p.autoReconnect)
        .apply()

    // ── 串口配置 ──
    fun loadSerial(ctx: Context): SerialParams = sp(ctx).let {
        // Defaults are 9600 baud, 8 data bits, 1 stop bit, parity 0 and flow "none"; parity uses
        // the integer codes that parseRemoteSerialParams produces.
        SerialParams(
            baud = it.getInt("baud", 9600),
            dataBits = it.getInt("dataBits", 8),
            stopBits = it.getInt("stopBits", 1),
            parity = it.getInt("parity", 0),
            flow = it.getString("flow", "none") ?: "none"
        )
    }

    fun saveSerial(ctx: Context, p: SerialParams) = sp(ctx).edit()
        .putInt("baud", p.baud)
        .putInt("dataBits", p.dataBits)
        .putInt("stopBits", p.stopBits)
        .putInt("parity", p.parity)
        .putString("flow", p.flow)
        .apply()

    // ── 上次用的 profile + 演示模式 ──
    fun lastProfileId(ctx: Context): String = sp(ctx).getString("last_profile", "") ?: ""
    fun setLastProfileId(ctx: Context, id: String) = sp(ctx).edit().putString("last_profile", id).apply()
    fun demo(ctx: Context): Boolean = sp(ctx).getBoolean("demo", false)
    fun setDemo(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("demo", on).apply()

    // ── 常驻运行开关 ──
    fun stickyRun(ctx: Context): Boolean = sp(ctx).getBoolean("sticky_run", false)
    fun setStickyRun(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("sticky_run", on).apply()

    /** 上次提示加入省电白名单的时刻，0 = 未提示过。 */
    fun batteryAskAt(ctx: Context): Long = sp(ctx).getLong("battery_ask_at", 0L)
    fun setBatteryAskAt(ctx: Context, ts: Long) = sp(ctx).edit().putLong("battery_ask_at", ts).apply()

    /** 公网导游加入是否需本机确认，默认 false。 */
    fun confirmJoin(ctx: Context): Boolean = sp(ctx).getBoolean("confirm_join", false)
    fun setConfirmJoin(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("confirm_join", on).apply()

    /** 是否信任远端下发的配置，默认 false。 */
    fun trustRemoteConfig(ctx: Context): Boolean = sp(ctx).getBoolean("trust_remote_cfg", false)
    fun setTrustRemoteConfig(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("trust_remote_cfg", on).apply()

    // ── 更新通知去重：记录已通知的版本号与时刻 ──
    fun updateNotifyCode(ctx: Context): Long = sp(ctx).getLong("update_notify_code", 0L)
    fun updateNotifyAt(ctx: Context): Long = sp(ctx).getLong("update_notify_at", 0L)
    /**
     * Both keys go into one edit, so the version code and its timestamp are applied together.
     */
    fun setUpdateNotified(ctx: Context, versionCode: Long, ts: Long) = sp(ctx).edit()
        .putLong("update_notify_code", versionCode)
        .putLong("update_notify_at", ts)
        .apply()
}

/**
 * Fixed allow-lists for serial settings received from the remote side; any value outside them
 * makes parseRemoteSerialParams return null.
 */
private val ALLOWED_BAUD = intArrayOf(1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200)
private val ALLOWED_DATA_BITS = intArrayOf(7, 8)
private val ALLOWED_STOP_BITS = intArrayOf(1, 2)
private val ALLOWED_PARITY = setOf("none", "even", "odd")
private val ALLOWED_FLOW = setOf("none", "hardware")

/** Validates remote serial parameters against the allow-lists; returns null if any value is not allowed. */
fun parseRemoteSerialParams(p: JSONObject?): SerialParams? {
    if (p == null) return null
    // A fallback of 0 is in none of the lists, so a missing or non-numeric field rejects the whole
    // object.
    val baud = p.optInt("baud", 0)
    val dataBits = p.optInt("dataBits", 0)
    val stopBits = p.optInt("stopBits", 0)
    // A missing parity or flow is rejected because optString's fallback is in neither set.
    val parity = p.optString("parity")
    val flow = p.optString("flow")
    if (baud !in ALLOWED_BAUD) return null
    if (dataBits !in ALLOWED_DATA_BITS) return null
    if (stopBits !in ALLOWED_STOP_BITS) return null
    if (parity !in ALLOWED_PARITY) return null
    if (flow !in ALLOWED_FLOW) return null
    // The arguments are positional; for example baud 115200, dataBits 8, stopBits 1, parity "even"
    // and flow "none" give SerialParams(115200, 8, 1, 2, "none"), with odd mapped to 1 and none to
    // 0.
    return SerialParams(
        baud, dataBits,
        if (stopBits == 2) 2 else 1,
        when (parity) { "odd" -> 1; "even" -> 2; else -> 0 },
        flow
    )
}
