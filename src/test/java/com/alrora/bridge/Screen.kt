package com.alrora.bridge

import android.app.Application
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import host.Host
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import relay.Relay

/** Base of the screen tests: the relay stand-in on 127.0.0.1 as bridge.server, the real activity and service. */
@RunWith(RobolectricTestRunner::class)
abstract class Screen {
    lateinit var relay: Relay
    lateinit var server: String
    lateinit var controller: ActivityController<MainActivity>
    val app: Application get() = RuntimeEnvironment.getApplication()
    val activity: MainActivity get() = controller.get()
    /**
     * Throws when no BridgeService is running, so read it only after something has started one.
     */
    val service: BridgeService get() = BridgeService.current()!!

    open fun newRelay() = Relay()

    @Before
    fun startRelay() {
        relay = newRelay()
        server = relay.start()
        System.setProperty("bridge.server", server)
    }

    @After
    fun stopAll() {
        Host.stop()
        relay.shutdown()
    }

    /** Starts the screen; unless offerUpdate, the relay's newer build (2) was offered just now, so no dialog. */
    fun launch(offerUpdate: Boolean = false): MainActivity {
        if (!offerUpdate) Prefs.setUpdateNotified(app, 2, System.currentTimeMillis())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /**
     * Host.runUntil stops after 400 rounds of 50 ms looper time plus 20 ms of real sleep, roughly
     * 8 s. The assertion then fails with the message in what.
     */
    fun await(what: String, done: () -> Boolean) = assertTrue(what, Host.runUntil(done = done))
    /**
     * done is never true, so this runs all four rounds: it advances the looper 200 ms and delivers
     * any started services.
     */
    fun idle() = Host.runUntil(4) { false }
    fun <T : View> view(id: Int): T = activity.findViewById(id)!!
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun selected(id: Int) = view<Spinner>(id).selectedItem.toString()
    fun click(id: Int) { view<View>(id).performClick(); idle() }
    fun select(id: Int, pos: Int) { view<Spinner>(id).setSelection(pos); idle() }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    fun code() = text(R.id.tvCode)

    /** Label set, Connect tapped, online. */
    fun connect(label: String = "rack 3") {
        view<TextView>(R.id.etLabel).text = label
        click(R.id.btnConnect)
        await("online") { text(R.id.tvCloud) == app.getString(R.string.status_cloud_online) }
    }

    fun console(name: String) = Console(server, code(), name)
}

/** An engineer's console: the console side of the relay protocol. */
class Console(server: String, session: String, name: String) : WebSocketListener() {
    /**
     * These queues carry frames from OkHttp's threads to the test thread.
     */
    val texts = LinkedBlockingQueue<JSONObject>()
    val bytes = LinkedBlockingQueue<ByteString>()
    @Volatile var closeCode = 0
    private val hello = JSONObject().put("type", "hello").put("role", "console").put("session", session).put("name", name)
    /**
     * This is declared after hello and the queues because newWebSocket starts connecting at once.
     * onOpen and onMessage may run on another thread before the constructor finishes, and they
     * need those fields set.
     */
    val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(server).build(), this)

    override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(hello.toString()) }
    override fun onMessage(webSocket: WebSocket, text: String) { texts.add(JSONObject(text)) }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { this.bytes.add(bytes) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // This runs on an OkHttp thread while the test reads closeCode, which is why closeCode is
        // volatile. Replying with 1000 completes the close handshake.
        closeCode = code
        webSocket.close(1000, null)
    }

    fun send(frame: JSONObject) = socket.send(frame.toString())

    /** The next text frame of this type, running the app meanwhile; null if none comes. */
    fun next(type: String): JSONObject? {
        var found: JSONObject? = null
        Host.runUntil {
            // A frame of another type is taken off the queue and lost, and it ends this round's
            // draining. The next round polls again.
            while (found == null) found = texts.poll()?.takeIf { it.optString("type") == type } ?: break
            found != null
        }
        return found
    }
}
