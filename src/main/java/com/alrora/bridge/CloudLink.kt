/*
 * Opens an outbound WebSocket to a relay through one OkHttp client shared by all instances. As
 * soon as the link opens it announces the bridge with a hello JSON frame, then hands parsed text
 * frames, binary frames, closes and failures to one Listener. connect() must run before sendText
 * or sendBinary do anything, and close() drops the socket so later sends are ignored.
 */
package com.alrora.bridge

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * 桥到公网中继的出站 WebSocket 链路。
 *  - readTimeout 设 0(不超时)，常驻流的半开链路靠 ping 帧发现。
 */
class CloudLink(
    private val url: String,
    private val session: String,
    private val label: String,
    private val requireConfirm: Boolean,
    private val trustRemoteConfig: Boolean,
    private val listener: Listener
) : WebSocketListener() {

    interface Listener {
        fun onCloudOpen()                              // 链路开
        fun onCloudReady()                             // 会话就绪
        fun onCloudText(t: JSONObject)                 // 控制帧
        fun onCloudBinary(bytes: ByteArray)            // 二进制帧
        fun onCloudClosed(code: Int, reason: String)   // 链路关
        fun onCloudFailure(err: Exception)             // 连接失败/超时
    }

    /**
     * Set by connect() and cleared by close(); while it is null, both send methods silently do
     * nothing.
     */
    private var ws: WebSocket? = null

    companion object {
        /**
         * Built lazily on first use and shared by every CloudLink, so all links reuse one client
         * and its 20-second ping.
         */
        private val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)   // 常驻流，靠 ping 淘汰半开
                .writeTimeout(20, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
        }
    }

    fun connect() {
        val req = Request.Builder().url(url).build()
        ws = httpClient.newWebSocket(req, this)
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        listener.onCloudOpen()
        // 握手：声明桥身份与会话参数。
        val hello = JSONObject()
            .put("type", "hello")
            .put("role", "bridge")
            .put("session", session)
            .put("label", label)
            .put("requireConfirm", requireConfirm)
            .put("trustRemoteConfig", trustRemoteConfig)
        webSocket.send(hello.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            // Frames that are not valid JSON are dropped here, and exceptions thrown by
            // onCloudText are swallowed as well.
            listener.onCloudText(JSONObject(text))
        } catch (e: Exception) {
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        listener.onCloudBinary(bytes.toByteArray())
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        listener.onCloudClosed(code, reason)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // The Throwable is wrapped in an IOException that keeps its message and cause, so the
        // listener only handles Exception.
        listener.onCloudFailure(IOException(t.message, t))
    }

    fun sendText(text: String) { ws?.send(text) }
    /**
     * Empty arrays are dropped before sending, so no zero-length binary frame is emitted.
     */
    fun sendBinary(bytes: ByteArray) { if (bytes.isEmpty()) return; ws?.send(bytes.toByteString()) }

    /** 主动关闭链路。1000 为正常关闭码。 */
    fun close() {
        try {
            ws?.close(1000, null)
        } catch (e: Exception) {
        }
        // Cleared even if close threw, so later sends are no-ops and connect() can create a fresh
        // socket.
        ws = null
    }
}
