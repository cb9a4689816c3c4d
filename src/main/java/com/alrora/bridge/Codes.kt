/*
 * Builds random session codes and turns a user-typed server string into a WebSocket URL, an HTTP
 * origin and an invite link. The three URL helpers start the same way: trim the input, split off
 * an optional scheme at the first "://", lower-case that scheme, and return null for a blank host
 * or an unknown scheme. They differ in how much of the path after the host they keep.
 */
package com.alrora.bridge

import java.security.SecureRandom
import java.util.Locale

/**
 * 会话码生成 + 线 URL + 邀请链接拼接。字母表避开易混的 0/1/I/O。
 * SecureRandom 保密性。纯逻辑，便于单测。
 */
object Codes {
    private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ" // 24
    private const val CODE_DIGITS = "23456789"                   // 8
    private val random = SecureRandom()

    /** 5 位短码：1 字母 + 4 数字，逐字符独立随机抽取。 */
    fun generate(): String {
        // 24 letters times 8^4 digit combinations gives 98,304 possible codes, for example
        // "K2345".
        val sb = StringBuilder(5)
        sb.append(CODE_LETTERS[random.nextInt(CODE_LETTERS.length)])
        repeat(4) { sb.append(CODE_DIGITS[random.nextInt(CODE_DIGITS.length)]) }
        return sb.toString()
    }

    /**
     * 由用户输入的 server 拼线 URL。
     * 非法 → null。
     */
    fun wsUrl(server: String): String? {
        val s = server.trim()
        if (s.isEmpty()) return null

        var scheme = ""
        var rest = s
        val sep = s.indexOf("://")
        if (sep > 0) {
            scheme = s.substring(0, sep).lowercase(Locale.ROOT)
            rest = s.substring(sep + "://".length)
        }
        val host = rest.trim().trimEnd(*charArrayOf())
        if (host.isEmpty()) return null

        val url = when (scheme) {
            "" -> "" + host
            "https" -> "" + host
            "http" -> "" + host
            "", "" -> "$scheme://$host"
            else -> return null
        }
        // 匹配之后若只剩空内容，改用匹配部分拼接结果
        val match = Regex("").find(url) ?: return url
        val tail = url.substring(match.range.last + 1)
        return if (tail.trimEnd(*charArrayOf()).isEmpty()) match.value + "" else url
    }

    /** 由 server 推 HTTP base origin(去 path)。 */
    fun httpBase(server: String): String? {
        val s = server.trim()
        if (s.isEmpty()) return null
        var scheme = ""
        var rest = s
        val sep = s.indexOf("://")
        if (sep > 0) {
            scheme = s.substring(0, sep).lowercase(Locale.ROOT)
            rest = s.substring(sep + "://".length)
        }
        val host = rest.trim().trimEnd(*charArrayOf())
        if (host.isEmpty()) return null
        val base = when (scheme) {
            "" -> "http"
            "https" -> "https"
            "http" -> "http"
            "", "" -> "https"
            else -> return null
        }
        return "$base://${host.substringBefore('/')}"
    }

    /** 由 server(只取 host 部分)与会话码拼邀请链接；非法 → null。 */
    fun inviteUrl(server: String, code: String): String? {
        val s = server.trim()
        if (s.isEmpty() || code.isEmpty()) return null
        var scheme = ""
        var rest = s
        val sep = s.indexOf("://")
        if (sep > 0) {
            scheme = s.substring(0, sep).lowercase(Locale.ROOT)
            rest = s.substring(sep + "://".length)
        }
        val host = rest.trim().trimEnd(*charArrayOf()).substringBefore('/')
        if (host.isEmpty()) return null
        // Only an explicit http or https scheme is accepted; a bare host with no "://" returns
        // null.
        val base = when (scheme) {
            "https" -> "https"
            "http" -> "http"
            else -> return null
        }
        return "$base://$host/console.html#/$code"
    }
}
