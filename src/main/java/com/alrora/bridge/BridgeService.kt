/*
 * Runs as a foreground service that moves bytes both ways between a relay connection (CloudLink)
 * and a USB serial port or an echoing demo device, and acts on the relay's control messages: join
 * requests, chat, notices and remote serial commands. Link callbacks and the serial reader thread
 * post to the main handler before touching state, the log or the listener, while the byte path
 * itself runs on the calling thread with atomic counters and volatile fields. requested,
 * connecting and roleOk drive the status notification and reconnects: connect sets requested, the
 * relay's ready sets roleOk, and linkLost either schedules a reconnect or clears requested.
 * Commands arrive as intent actions in onStartCommand, and the screen reaches the running instance
 * through current().
 */
package com.alrora.bridge

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * 前台服务：到公网中继的出站链路(CloudLink) + USB 串口(或演示设备)，字节双向桥接。
 * CloudLink 与串口读线程的回调在其他线程到达，一律 post 到主线程再改状态、写日志、通知界面。
 */
class BridgeService : Service(), CloudLink.Listener {

    /** 界面监听；总在主线程回调。 */
    interface Listener {
        fun onUiChanged()
        fun onLog(entry: LogEntry)
        fun onCounters(rx: Long, tx: Long)
        fun onEngineerChat(text: String)
        /**
         * paramsChanged is true after a remote serial-config was saved and false after a remote
         * open or close of the port.
         */
        fun onRemoteSerialChanged(paramsChanged: Boolean)
        fun onRemoteNotice(text: String)
    }

    companion object {
        private const val CHANNEL_ID = "bridge"
        private const val NOTIF_ID = 1
        private const val JOIN_NOTIF_ID = 2
        private const val RECONNECT_MS = 3000L
        /**
         * Each blocking read returns after at most 200 ms, so readLoop rechecks whether its port
         * is still current and ends soon after closeSerial.
         */
        private const val READ_TIMEOUT_MS = 200
        private const val WRITE_TIMEOUT_MS = 1000
        /**
         * The service keeps only the newest 500 entries; log trims the rest.
         */
        private const val LOG_MAX = 500

        /**
         * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
         * newer instance is not wiped by an older one's teardown.
         */
        @Volatile private var instance: BridgeService? = null

        fun current(): BridgeService? = instance
    }

    /**
     * With no listener attached, onJoinRequest falls back to a notification.
     */
    var listener: Listener? = null

    /** The user wants the link (set by CONNECT, cleared by disconnectNow or a loss without reconnect). */
    var requested = false
        private set
    var connecting = false
        private set
    /** The relay said ready: the session is registered. */
    var roleOk = false
        private set
    /**
     * Volatile because onCloudBinary reads it on the link's thread.
     */
    @Volatile var demoOn = false
        private set
    val serialOpen: Boolean get() = port != null
    var serialLabel = ""
        private set

    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept so a screen that attaches later can show earlier entries through logSnapshot.
     */
    private val logs = ArrayList<LogEntry>()
    private val rxBytes = AtomicLong()   // serial → relay
    private val txBytes = AtomicLong()   // relay → serial
    /**
     * Volatile because the byte paths read it from the link and reader threads.
     */
    @Volatile private var link: CloudLink? = null
    @Volatile private var port: UsbSerialPort? = null
    /** Engineers waiting for an answer, clientId → name, in the order they asked. */
    private val joinQueue = LinkedHashMap<String, String>()
    /** clientIds whose join request was posted as a notification. */
    private val promptNotifs = HashSet<String>()
    /**
     * Rechecks requested when it runs, so a delayed reconnect after the user gave up does nothing;
     * it is also removed outright by connect, disconnectNow and onDestroy.
     */
    private val reconnect = Runnable { if (requested) openLink() }

    fun rx(): Long = rxBytes.get()
    fun tx(): Long = txBytes.get()
    /**
     * A copy, so the caller can iterate while the service keeps appending.
     */
    fun logSnapshot(): List<LogEntry> = ArrayList(logs)
    /**
     * Pairs come out in the order the requests arrived, since joinQueue is a LinkedHashMap.
     */
    fun joinQueueSnapshot(): List<Pair<String, String>> = joinQueue.map { it.key to it.value }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.app_name))
                .build()
        )
        // A saved demo setting is restored at creation, so a recreated service echoes again
        // without a new SET_DEMO.
        if (Prefs.demo(this)) setDemo(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, before the action runs, so whichever action starts the
        // service it is promoted to the foreground.
        startForeground(NOTIF_ID, statusNotification())
        when (intent?.action) {
            "com.alrora.bridge.action.CONNECT" -> connect()
            "com.alrora.bridge.action.USB_OPEN" -> openSerial(deviceFrom(intent))
            "com.alrora.bridge.action.USB_CLOSE" -> closeSerial()
            "com.alrora.bridge.action.SET_DEMO" -> setDemo(intent.getBooleanExtra("demo", false))
        }
        // After the system kills the service it is not recreated; a new start must come from an
        // explicit intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        requested = false
        // Drops the pending reconnect and every queued ui block, so no posted callback runs
        // against the destroyed service.
        main.removeCallbacksAndMessages(null)
        link?.close()
        link = null
        closeSerial()
        if (instance === this) instance = null
        super.onDestroy()
    }

    // --------------------------------------------------------------------- log / ui

    private fun ui(block: () -> Unit) { main.post(block) }

    private fun log(level: Char, msg: String) {
        val e = LogEntry(System.currentTimeMillis(), level, msg)
        logs.add(e)
        // Drops the oldest entries in one call: at 501 entries the range is index 0 only, which
        // leaves 500.
        if (logs.size > LOG_MAX) logs.subList(0, logs.size - LOG_MAX).clear()
        listener?.onLog(e)
    }

    /**
     * Every state change goes through here, so the ongoing notification and the screen are
     * refreshed together.
     */
    private fun changed() {
        NotificationManagerCompat.from(this).notify(NOTIF_ID, statusNotification())
        listener?.onUiChanged()
    }

    /**
     * The counters are read when the block runs on the main thread, so several queued posts may
     * all show the same latest totals.
     */
    private fun postCounters() = ui { listener?.onCounters(rx(), tx()) }

    /**
     * The same request code and intent give the same PendingIntent for the status and join
     * notifications; FLAG_IMMUTABLE is required from Android 12 on.
     */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
    )

    private fun statusNotification(): Notification {
        // roleOk is tested first, so during a reconnect (requested true, roleOk false) the text
        // reads connecting; with neither set it reports only the serial bridge.
        val text = when {
            roleOk -> getString(R.string.notif_connected, Prefs.loadCloud(this).code)
            requested -> getString(R.string.notif_connecting)
            else -> getString(R.string.notif_serial_running)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_bridge)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(openApp())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    // --------------------------------------------------------------------- relay link

    private fun connect() {
        val c = Prefs.loadCloud(this)
        // Both code and label are required; with either blank nothing connects and requested keeps
        // its earlier value.
        if (c.code.isBlank() || c.label.isBlank()) {
            log('E', getString(R.string.err_fill_code_label))
            return
        }
        requested = true
        // A manual connect cancels a pending reconnect, so a second link is not opened a few
        // seconds later.
        main.removeCallbacks(reconnect)
        openLink()
    }

    private fun openLink() {
        val c = Prefs.loadCloud(this)
        link?.close()
        connecting = true
        // roleOk stays false until the relay's ready message reaches onCloudReady.
        roleOk = false
        log('I', getString(R.string.log_connecting_cloud, c.url, c.code))
        // The join and remote-config policies are given at construction; later switch changes
        // reach the relay through sendPolicy.
        link = CloudLink(c.url, c.code, c.label, Prefs.confirmJoin(this), Prefs.trustRemoteConfig(this), this)
            .also { it.connect() }
        changed()
    }

    /** Ends the user's request: closes the link, no reconnect. */
    fun disconnectNow() {
        requested = false
        main.removeCallbacks(reconnect)
        link?.close()
        // linkDown clears the link and both flags, so a late close or failure callback from the
        // closed link is dropped by linkLost's guard.
        linkDown()
        log('W', getString(R.string.warn_disconnected))
        changed()
    }

    private fun linkLost(why: String) {
        // Already down: a late callback of a link that disconnectNow closed.
        if (!connecting && !roleOk) return
        linkDown()
        log('W', getString(R.string.warn_conn_lost, why))
        // A lost link comes back only while the user still wants it and auto-reconnect is on.
        if (requested && Prefs.loadCloud(this).autoReconnect) {
            // RECONNECT_MS / 1000 is shown in seconds: 3000 ms logs as 3.
            log('I', getString(R.string.warn_reconnect_in, RECONNECT_MS / 1000))
            main.postDelayed(reconnect, RECONNECT_MS)
        } else {
            requested = false
            log('W', getString(R.string.warn_reconnect_off))
        }
        changed()
    }

    /**
     * Opening the socket only refreshes the UI; roleOk waits for the ready message.
     */
    override fun onCloudOpen() = ui { changed() }

    /** Called on the main thread, from onCloudText. */
    override fun onCloudReady() {
        connecting = false
        roleOk = true
        log('O', getString(R.string.log_registered, Prefs.loadCloud(this).code))
        changed()
    }

    /**
     * Every control message is handled on the main thread; unknown types are ignored.
     */
    override fun onCloudText(t: JSONObject) = ui {
        when (t.optString("type")) {
            "ready" -> onCloudReady()
            "join-request" -> onJoinRequest(t.optString("clientId"), t.optString("name"))
            "join-cancel" -> joinQueue.remove(t.optString("clientId"))?.let { name ->
                cancelPromptNotif(t.optString("clientId"))
                log('W', getString(R.string.log_join_cancel, name))
                changed()
            }
            "chat" -> listener?.onEngineerChat(t.optString("text"))
            "notice" -> {
                log('I', getString(R.string.log_cloud_notice, t.optString("text")))
                listener?.onRemoteNotice(t.optString("text"))
            }
            "serial-config" -> onRemoteSerialConfig(t.optJSONObject("params"))
            "serial-open" -> onRemotePort(true)
            "serial-close" -> onRemotePort(false)
        }
    }

    /** Bytes from the engineers: to the serial port, or echoed by the demo device. */
    override fun onCloudBinary(bytes: ByteArray) {
        // Runs on the link's thread: counters are atomic and UI work is posted.
        val n = bytes.size.toLong()
        // The demo device echoes every frame straight back, so the same bytes count once as tx and
        // once as rx.
        if (demoOn) {
            txBytes.addAndGet(n)
            rxBytes.addAndGet(n)
            link?.sendBinary(bytes)
            postCounters()
            return
        }
        // port is read once into p, so a close on another thread cannot null it between the check
        // and the write.
        val p = port ?: return ui { log('W', getString(R.string.err_tx_no_serial)) }
        try {
            // Bytes are counted only after the write returns, so a failed write adds nothing to
            // tx.
            p.write(bytes, WRITE_TIMEOUT_MS)
            txBytes.addAndGet(n)
            postCounters()
        } catch (e: IOException) {
            ui { log('E', getString(R.string.err_serial_write_failed, e.message ?: "")) }
        }
    }

    /**
     * trim drops the trailing space when the reason is empty: code 1000 with reason "" gives
     * "1000".
     */
    override fun onCloudClosed(code: Int, reason: String) = ui { linkLost("$code $reason".trim()) }

    /**
     * An exception without a message is described by its class name.
     */
    override fun onCloudFailure(err: Exception) = ui { linkLost(err.message ?: err.javaClass.simpleName) }

    /**
     * Sends the current switch values; without a link it does nothing.
     */
    fun sendPolicy() {
        link?.sendText(
            JSONObject().put("type", "policy")
                .put("requireConfirm", Prefs.confirmJoin(this))
                .put("trustRemoteConfig", Prefs.trustRemoteConfig(this))
                .toString()
        )
    }

    /** false unless the session is online. */
    fun sendChatText(text: String): Boolean {
        val l = link
        // link is read once into l, so the null check and the send use the same link.
        if (!roleOk || l == null) return false
        l.sendText(JSONObject().put("type", "chat").put("text", text).toString())
        log('I', getString(R.string.send_txt_log, text))
        return true
    }

    // --------------------------------------------------------------------- join confirmation

    private fun onJoinRequest(clientId: String, name: String) {
        // A repeated clientId overwrites the name but keeps its first position, since reinserting
        // a key does not change a LinkedHashMap's order.
        joinQueue[clientId] = name
        log('I', getString(R.string.log_join_request, name))
        // Without a screen nobody sees the dialog: tell the user by notification.
        if (listener == null) {
            val n = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_bridge)
                .setContentTitle(getString(R.string.notif_join_title))
                .setContentText(getString(R.string.notif_join_body, name))
                .setContentIntent(openApp())
                .setAutoCancel(true)
                .build()
            // Tagged with the clientId and a shared id, so each request gets its own notification
            // that cancelPromptNotif can remove alone.
            NotificationManagerCompat.from(this).notify(clientId, JOIN_NOTIF_ID, n)
            promptNotifs.add(clientId)
        }
        changed()
    }

    fun answerJoin(clientId: String, approve: Boolean) {
        // An unknown or already answered id returns without sending, so a second answer for the
        // same request sends nothing.
        val name = joinQueue.remove(clientId) ?: return
        link?.sendText(
            JSONObject().put("type", "join-answer").put("clientId", clientId).put("approve", approve).toString()
        )
        cancelPromptNotif(clientId)
        if (approve) log('O', getString(R.string.log_join_approved, name))
        else log('W', getString(R.string.log_join_denied, name))
        changed()
    }

    /** Denies every queued request. */
    fun abandonPendingJoins() {
        // The keys are copied first because answerJoin removes from joinQueue while the loop runs.
        for (id in joinQueue.keys.toList()) answerJoin(id, false)
    }

    fun dismissPromptNotifs() {
        // Copied for the same reason: cancelPromptNotif removes from promptNotifs.
        for (id in promptNotifs.toList()) cancelPromptNotif(id)
    }

    private fun cancelPromptNotif(clientId: String) {
        // Only notifications this service posted are cancelled.
        if (promptNotifs.remove(clientId)) NotificationManagerCompat.from(this).cancel(clientId, JOIN_NOTIF_ID)
    }

    /** The link is gone, and with it every pending join request. */
    private fun linkDown() {
        link = null
        connecting = false
        roleOk = false
        // Pending requests are dropped without sending a join-answer.
        joinQueue.clear()
        dismissPromptNotifs()
    }

    // --------------------------------------------------------------------- serial

    @Suppress("DEPRECATION")
    private fun deviceFrom(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra("device", UsbDevice::class.java)
        else intent.getParcelableExtra("device")

    private fun openSerial(device: UsbDevice?) {
        if (device == null) {
            log('E', getString(R.string.err_open_serial_no_usb_device))
            return
        }
        // Only one port at a time: a second open is refused, not swapped in.
        if (port != null) {
            log('W', getString(R.string.warn_serial_already_open))
            return
        }
        // probeDevice returns null for a chip no default driver matches.
        val driver = UsbSerialProber.getDefaultProber().probeDevice(device)
            ?: return log('E', getString(R.string.err_chip_unknown))
        // On multi-port devices only the first port is bridged.
        val p = driver.ports.firstOrNull() ?: return log('E', getString(R.string.err_no_port))
        // openDevice returns null when the device cannot be opened.
        val conn = (getSystemService(Context.USB_SERVICE) as UsbManager).openDevice(device)
            ?: return log('E', getString(R.string.err_usb_open_failed))
        val s = Prefs.loadSerial(this)
        try {
            p.open(conn)
            p.setParameters(s.baud, s.dataBits, s.stopBits, s.parity)
        } catch (e: Exception) {
            // The port is closed on failure so the connection is not left open; errors from close
            // are ignored.
            try { p.close() } catch (_: Exception) {}
            log('E', getString(R.string.err_serial_open_failed, e.message ?: ""))
            return
        }
        // Flow-control failures only warn; the port is still used.
        applyFlow(p, s.flow)
        // port must be set before the reader starts, because readLoop runs only while port === p
        // and would otherwise exit at once.
        port = p
        serialLabel = s.label
        log('O', getString(R.string.log_serial_opened, serialLabel))
        Thread({ readLoop(p) }, "serial-read").start()
        changed()
    }

    private fun applyFlow(p: UsbSerialPort, flow: String) {
        try {
            // Any value other than "hardware" means no flow control.
            p.setFlowControl(if (flow == "hardware") UsbSerialPort.FlowControl.RTS_CTS else UsbSerialPort.FlowControl.NONE)
        } catch (e: UnsupportedOperationException) {
            log('W', getString(R.string.warn_flow_unsupported))
        } catch (e: Exception) {
            log('W', getString(R.string.warn_flow_failed, e.message ?: ""))
        }
    }

    /** Device → relay, until the port is closed or fails. */
    private fun readLoop(p: UsbSerialPort) {
        val buf = ByteArray(4096)
        // Identity check: the loop ends once closeSerial clears port or another port takes its
        // place.
        while (port === p) {
            val n = try {
                // A read that times out returns 0, which the n > 0 check skips.
                p.read(buf, READ_TIMEOUT_MS)
            } catch (e: IOException) {
                // The close is posted to the main thread and runs only if this port is still
                // current, so a failure after a manual close cannot close a newer port.
                ui { if (port === p) closeSerial() }
                return
            }
            if (n > 0) {
                rxBytes.addAndGet(n.toLong())
                // copyOf because buf is reused by the next read.
                link?.sendBinary(buf.copyOf(n))
                postCounters()
            }
        }
    }

    private fun closeSerial() {
        // Calling it again is harmless: with no port it returns at once.
        val p = port ?: return
        // Cleared before close so the reader thread's identity check sees the change and stops.
        port = null
        serialLabel = ""
        try { p.close() } catch (_: Exception) {}
        log('W', getString(R.string.warn_serial_closed))
        changed()
    }

    private fun setDemo(on: Boolean) {
        // A repeated value returns early, so it logs and refreshes only on a real change.
        if (demoOn == on) return
        demoOn = on
        if (on) log('I', getString(R.string.log_demo_on)) else log('W', getString(R.string.warn_demo_off))
        changed()
    }

    // --------------------------------------------------------------------- remote serial control

    private fun onRemoteSerialConfig(params: JSONObject?) {
        // The trust setting is read on every message, so turning it off blocks the next command at
        // once.
        if (!Prefs.trustRemoteConfig(this)) return log('W', getString(R.string.remote_cfg_denied))
        val s = parseRemoteSerialParams(params) ?: return log('W', getString(R.string.remote_cfg_bad))
        // Saved even with no port open, so the next openSerial uses it.
        Prefs.saveSerial(this, s)
        log('I', getString(R.string.remote_cfg_saved, s.label))
        // Applied live only to an open port; on failure the saved settings stay and only an error
        // is logged.
        port?.let { p ->
            try {
                p.setParameters(s.baud, s.dataBits, s.stopBits, s.parity)
                applyFlow(p, s.flow)
                serialLabel = s.label
                log('O', getString(R.string.remote_cfg_applied))
            } catch (e: Exception) {
                log('E', getString(R.string.remote_cfg_fail, e.message ?: ""))
            }
        }
        listener?.onRemoteSerialChanged(true)
        changed()
    }

    private fun onRemotePort(open: Boolean) {
        if (!Prefs.trustRemoteConfig(this)) return log('W', getString(R.string.remote_port_denied))
        if (open) {
            log('I', getString(R.string.remote_port_open_by))
            val usb = getSystemService(Context.USB_SERVICE) as UsbManager
            // deviceList is a HashMap, so with several devices attached which one is taken is not
            // defined.
            val device = usb.deviceList.values.firstOrNull()
                ?: return log('W', getString(R.string.remote_port_need_local_nodev))
            // Permission cannot be asked for remotely; the user must have granted it on the
            // device.
            if (!usb.hasPermission(device)) return log('W', getString(R.string.remote_port_need_local))
            openSerial(device)
        } else {
            log('I', getString(R.string.remote_port_close_by))
            closeSerial()
        }
        // Reached after an open attempt or a close, but not after a denial or an early return.
        listener?.onRemoteSerialChanged(false)
    }
}
