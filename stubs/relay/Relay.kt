/*
 * STAND-IN for the public relay server (test scope), small and working, on okhttp's MockWebServer:
 *  - WebSocket: bridges say hello and get ready; engineers' consoles say hello and, where the bridge asks
 *    for confirmation, wait for its join-answer; then text frames and bytes pass between a session's bridge
 *    and its admitted consoles.
 *  - GET /api/console-profiles and GET /api/app-version from the data files beside this one.
 *  - POST /api/field-media: 404 for an unknown session, 413 over the size limit, else 200 and the session's
 *    consoles are told.
 */
package relay

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ServerSocketFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class Relay(private val mediaLimit: Long = 64L * 1024 * 1024) {
    private val server = MockWebServer()
    private val lock = Any()
    private val bridges = HashMap<String, Peer>()
    private val consoles = LinkedHashMap<String, Peer>()
    private var nextClient = 0
    private val accepted = CopyOnWriteArrayList<Socket>()

    /** Starts on 127.0.0.1 and returns the address the app takes as its server (bridge.server). */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request)
        }
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() {
                // Unlike a plain java.net.ServerSocket, this accept also keeps each socket it
                // hands out in accepted, so that dropLinks can later close it directly, without a
                // WebSocket close handshake.
                override fun accept(): Socket = super.accept().also { accepted.add(it) }
            }
            // The JDK's ServerSocketFactory overloads that take a port return a socket bound to
            // it; here they throw UnsupportedOperationException, and only the no-argument
            // overload, which returns an unbound socket, works.
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = throw UnsupportedOperationException()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/ws"
    }

    fun shutdown() = server.shutdown()

    /** The policy the session's bridge last sent (hello or policy frame), null when no bridge is on. */
    fun policyOf(session: String): JSONObject? = synchronized(lock) { bridges[session]?.policy }

    /** Cuts every link without a close handshake, as a lost network would. */
    fun dropLinks() = accepted.forEach { it.close() }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when {
            "websocket".equals(request.getHeader("Upgrade"), true) -> MockResponse().withWebSocketUpgrade(Peer())
            request.method == "GET" && url.encodedPath == "/api/console-profiles" -> data("console-profiles.json")
            request.method == "GET" && url.encodedPath == "/api/app-version" -> data("app-version.json")
            request.method == "POST" && url.encodedPath == "/api/field-media" -> fieldMedia(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun data(name: String) = MockResponse()
        .setHeader("Content-Type", "application/json")
        .setBody(Relay::class.java.getResource("/$name")!!.readText())

    private fun fieldMedia(request: RecordedRequest): MockResponse = synchronized(lock) {
        val url = request.requestUrl!!
        val session = url.queryParameter("session") ?: ""
        if (session !in bridges) return MockResponse().setResponseCode(404).setBody("unknown session")
        if (request.bodySize > mediaLimit) return MockResponse().setResponseCode(413).setBody("too large")
        val note = JSONObject().put("type", "media").put("name", url.queryParameter("name") ?: "")
            .put("mime", request.getHeader("Content-Type") ?: "").put("size", request.bodySize)
        admitted(session).forEach { it.socket.send(note.toString()) }
        MockResponse().setBody("""{"ok":true}""")
    }

    private fun admitted(session: String) = consoles.values.filter { it.session == session && it.admitted }

    private fun frame(type: String) = JSONObject().put("type", type)

    private fun readPolicy(m: JSONObject) = JSONObject().put("requireConfirm", m.optBoolean("requireConfirm"))
        .put("trustRemoteConfig", m.optBoolean("trustRemoteConfig"))

    /** One WebSocket, a bridge's or a console's, as its hello tells. */
    private inner class Peer : WebSocketListener() {
        lateinit var socket: WebSocket
        var role = ""
        var session = ""
        var name = ""
        var clientId = ""
        var admitted = false
        var policy = JSONObject()

        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val m = JSONObject(text)
            when {
                role.isEmpty() && m.optString("type") == "hello" -> hello(m)
                role == "bridge" -> fromBridge(m, text)
                admitted -> bridges[session]?.socket?.send(text)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(lock) {
            if (role == "bridge") admitted(session).forEach { it.socket.send(bytes) }
            else if (admitted) bridges[session]?.socket?.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            left()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left()

        private fun hello(m: JSONObject) {
            role = m.optString("role")
            session = m.optString("session")
            name = m.optString("name")
            if (role == "bridge") {
                policy = readPolicy(m)
                bridges.put(session, this)?.socket?.cancel()
                socket.send(frame("ready").toString())
                return
            }
            val bridge = bridges[session] ?: return run { socket.close(4404, "no bridge for this session") }
            clientId = "c" + ++nextClient
            consoles[clientId] = this
            if (bridge.policy.optBoolean("requireConfirm")) {
                bridge.socket.send(frame("join-request").put("clientId", clientId).put("name", name).toString())
            } else admit()
        }

        private fun admit() {
            admitted = true
            socket.send(frame("admitted").toString())
            bridges[session]?.socket?.send(frame("notice").put("text", "$name joined").toString())
        }

        private fun fromBridge(m: JSONObject, text: String) {
            when (m.optString("type")) {
                "policy" -> policy = readPolicy(m)
                "join-answer" -> {
                    val c = consoles[m.optString("clientId")]?.takeIf { !it.admitted } ?: return
                    if (m.optBoolean("approve")) c.admit()
                    else {
                        consoles.remove(c.clientId)
                        c.socket.close(4403, "refused by the bridge")
                    }
                }
                "chat" -> admitted(session).forEach { it.socket.send(text) }
            }
        }

        private fun left() = synchronized(lock) {
            if (role == "bridge" && bridges[session] === this) bridges.remove(session)
            if (role == "console" && consoles.remove(clientId) != null && !admitted) {
                bridges[session]?.socket?.send(frame("join-cancel").put("clientId", clientId).toString())
            }
        }
    }
}
