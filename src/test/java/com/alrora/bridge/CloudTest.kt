/*
 * Robolectric tests drive the screen and BridgeService against an in-process relay: connecting and
 * disconnecting, reconnects, ordered join confirmation, policy switches, chat, media upload limits
 * and how the service log reaches the screen. Each test launches the activity, connects through
 * the UI, then checks views, toasts and notifications against what the relay or an engineer
 * console received.
 */
package com.alrora.bridge

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import host.Host
import java.io.ByteArrayInputStream
import java.io.InputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import relay.Relay

class CloudTest : Screen() {

    /**
     * A small media limit, so the 2048-byte photo passes and the 8192-byte one is refused.
     */
    override fun newRelay() = Relay(mediaLimit = 4096)

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun log() = text(R.id.tvLog)
    /**
     * Null when no dialog is showing, so awaits can wait for a prompt to appear or to go away.
     */
    private fun prompt(): String? = dialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    /**
     * Idles after the click so the work the answer posts has run before the test continues.
     */
    private fun answer(button: Int) { dialog()!!.getButton(button).performClick(); idle() }
    private fun chat(text: String) = JSONObject().put("type", "chat").put("text", text)

    /**
     * A console that must receive admitted before the test uses it.
     */
    private fun admitted(name: String) = console(name).also { assertNotNull(it.next("admitted")) }

    @Test
    fun connectNeedsALabelGoesOnlineRefusesANewCodeAndDisconnects() {
        launch()
        click(R.id.btnConnect)
        // A blank label stops the connect before any service is started.
        assertEquals("Enter a device label first.", toast())
        assertNull(shadowOf(app).peekNextStartedService())
        connect()
        val code = code()
        assertNotNull("hello reached the relay", relay.policyOf(code))
        // Notification 1 is the service's status notification, and once roleOk is set its text
        // names the session code.
        assertEquals("Online: session $code", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        click(R.id.btnRegen)
        // Regenerating is refused while connected, and the code stays the same.
        assertEquals("Disconnect first." to code, toast() to code())
        click(R.id.btnDisconnect)
        assertEquals("Cloud: idle", text(R.id.tvCloud))
        await("bridge left the relay") { relay.policyOf(code) == null }
        // Lets time pass with no exit condition, to show that no reconnect follows a manual
        // disconnect.
        Host.runUntil(100) { false }
        assertEquals("Cloud: idle", text(R.id.tvCloud))
    }

    @Test
    fun aDroppedLinkComesBackWhileAutoReconnectIsOn() {
        launch()
        connect()
        // Auto reconnect is on by default here, so the dropped link should return after the
        // reconnect delay.
        relay.dropLinks()
        await("reconnect pending") { text(R.id.tvCloud) == "Cloud: reconnect" }
        await("online again") { text(R.id.tvCloud) == "Cloud: online" }
        assertNotNull(relay.policyOf(code()))
    }

    @Test
    fun aDroppedLinkStaysDownWithAutoReconnectOff() {
        launch()
        // Turns auto reconnect off before connecting, so linkLost clears requested instead of
        // scheduling a reconnect.
        click(R.id.swAuto)
        connect()
        relay.dropLinks()
        await("idle") { text(R.id.tvCloud) == "Cloud: idle" }
        Host.runUntil(100) { false }
        assertEquals("Cloud: idle", text(R.id.tvCloud))
        assertNull(relay.policyOf(code()))
        assertTrue(log().contains("Auto reconnect is off."))
    }

    @Test
    fun joinsAreConfirmedOneAtATimeInTheOrderTheyCame() {
        launch()
        click(R.id.swConfirm)
        connect()
        val ana = console("Ana")
        await("Ana's prompt") { prompt() == "Ana asks to join this console." }
        val bo = console("Bo")
        // The second request queues behind the first while the dialog still shows the first.
        await("Bo queued") { service.joinQueueSnapshot().map { it.second } == listOf("Ana", "Bo") }
        assertEquals("Ana asks to join this console.", prompt())
        answer(AlertDialog.BUTTON_POSITIVE)
        assertNotNull(ana.next("admitted"))
        await("Bo's prompt") { prompt() == "Bo asks to join this console." }
        answer(AlertDialog.BUTTON_NEGATIVE)
        // A refused console is closed with 4403, which later checks also wait for.
        await("Bo refused") { bo.closeCode == 4403 }
        ana.send(chat("hello"))
        await("Ana talks to the bridge") { text(R.id.tvIncoming) == "Engineer: hello" }

        val cy = console("Cy")
        await("Cy's prompt") { prompt() != null }
        // Cancelling the dialog counts as a refusal.
        dialog()!!.cancel()
        await("a cancelled dialog refuses") { cy.closeCode == 4403 }
        val di = console("Di")
        await("Di's prompt") { prompt() != null }
        // Closing the console's socket withdraws the request, and the open dialog is expected to
        // go away.
        di.socket.close(1000, null)
        await("Di's withdrawal closes the dialog") { prompt() == null }
        assertTrue(log().contains("Ana allowed in.") && log().contains("Bo refused.") && log().contains("Di withdrew"))

        val ed = console("Ed")
        await("Ed's prompt") { prompt() != null }
        click(R.id.btnDisconnect)
        // Disconnecting refuses the waiting request and leaves no dialog.
        await("Disconnect refuses pending joins") { ed.closeCode == 4403 }
        assertNull(prompt())
    }

    @Test
    fun switchesSendThePolicyAndJoinsWithoutAScreenAreNotified() {
        launch()
        connect()
        val code = code()
        // Both policy flags reach the relay as false when the switches are left at their defaults.
        assertEquals(false to false, relay.policyOf(code)!!.let { it.getBoolean("requireConfirm") to it.getBoolean("trustRemoteConfig") })
        click(R.id.swConfirm)
        await("confirm policy") { relay.policyOf(code)!!.getBoolean("requireConfirm") }
        click(R.id.swTrustCfg)
        await("trust policy") { relay.policyOf(code)!!.getBoolean("trustRemoteConfig") }

        // With the screen paused the join arrives as a Join request notification; after resuming
        // the test expects the dialog in its place and the notification gone.
        controller.pause()
        console("Fay")
        await("join notification") { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Join request" } }
        controller.resume()
        await("dialog instead of the notification") { prompt() == "Fay asks to join this console." }
        assertFalse(notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Join request" })
    }

    @Test
    fun chatGoesBothWaysOnlyWhileOnline() {
        launch()
        view<TextView>(R.id.etSendText).text = "on my way"
        // The send is refused before connecting, with the typed text in place.
        click(R.id.btnSendText)
        assertEquals("Connect to the cloud first.", text(R.id.tvSendStat))
        connect()
        val ana = admitted("Ana")
        ana.send(chat("show run"))
        await("engineer's chat") { text(R.id.tvIncoming) == "Engineer: show run" }
        assertEquals("Engineer: show run", toast())
        click(R.id.btnSendText)
        assertEquals("on my way", ana.next("chat")!!.getString("text"))
        assertEquals("" to "Message sent.", text(R.id.etSendText) to text(R.id.tvSendStat))
        // The field was cleared by the first send, so this click must send nothing; the short run
        // gives a stray message time to arrive.
        click(R.id.btnSendText)
        Host.runUntil(20) { false }
        assertTrue(ana.texts.none { it.optString("type") == "chat" })
    }

    /** The content provider that a picker would hand the photo from: name and type come from the Uri. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = uri.getQueryParameter("mime")
        /**
         * A one-row cursor that returns only the display name, taken from the Uri's last segment,
         * whatever projection is asked for.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Clicks the button, answers the picker with a content Uri backed by the given stream, and
     * returns the status once it is no longer empty or Uploading.
     */
    private fun sendPhoto(name: String, mime: String, size: Int, button: Int = R.id.btnSendPhoto,
                          stream: InputStream = ByteArrayInputStream(ByteArray(size))): String {
        click(button)
        val request = shadowOf(activity).nextStartedActivityForResult
        // Media takes only the name and mime from this Uri; the bytes come from the registered
        // stream.
        val uri = Uri.parse("content://test.media/$name?mime=$mime&size=$size")
        shadowOf(app.contentResolver).registerInputStream(uri, stream)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        await("upload answered") { text(R.id.tvSendStat).let { it.isNotEmpty() && it != "Uploading…" } }
        return text(R.id.tvSendStat)
    }

    @Test
    fun fieldMediaIsUploadedToTheSessionOrRefused() {
        Robolectric.setupContentProvider(Media::class.java, "test.media")
        launch()
        connect()
        val ana = admitted("Ana")
        assertEquals("Photo sent.", sendPhoto("rack.png", "image/png", 2048))
        assertEquals("rack.png" to 2048, ana.next("media")!!.let { it.getString("name") to it.getInt("size") })
        // 8192 bytes is over the relay's 4096-byte limit.
        assertEquals("Send failed: file too large", sendPhoto("big.jpg", "image/jpeg", 8192))
        // A bmp is refused by type, whatever its size.
        assertEquals("Send failed: file type not allowed", sendPhoto("scan.bmp", "image/bmp", 10))
        // A video past its 64 MiB is refused without being read whole.
        val video = object : InputStream() {
            var served = 0L
            // Serves 65 MiB of zeros (65 shl 20 bytes) without holding it in memory.
            override fun read() = if (served < 65L shl 20) { served++; 0 } else -1
            override fun read(b: ByteArray, off: Int, len: Int) =
                minOf(len.toLong(), (65L shl 20) - served).toInt().let { if (it <= 0) -1 else it.also { served += it } }
        }
        assertEquals("Send failed: file too large", sendPhoto("site.mp4", "video/mp4", 0, R.id.btnSendVideo, video))
        // The upload may read at most 64 MiB plus 65536 bytes before it is refused.
        assertTrue(video.served.toString(), video.served <= (64L shl 20) + 65536)
        // Points the upload at a session the relay does not know.
        view<TextView>(R.id.tvCode).text = "Z9999"
        assertEquals("Send failed: session not found on the relay", sendPhoto("rack.png", "image/png", 10))
    }

    @Test
    fun serviceLogReachesTheScreenAsItComesAndAfterRecreate() {
        launch()
        connect()
        val lines = listOf("Connecting to $server as ${code()}…", "Session ${code()} registered")
        assertTrue(log(), lines.all { log().contains(it) })
        // Recreating the activity must show the same lines again, taken from the service's saved
        // log.
        controller.recreate()
        assertTrue(log(), lines.all { log().contains(it) })
        click(R.id.btnDisconnect)
        assertTrue(log(), log().contains("Disconnected from the relay."))
    }

    @Test
    fun aLongLogStartsAfreshAndShowsNoEntryTwiceAfterAPause() {
        launch()
        connect()
        // Some 140,000 characters: the screen's log starts afresh once, while the service keeps the last 500.
        (1..650).forEach { service.sendChatText("note $it ".padEnd(190, '.')) }
        controller.pause().resume()
        val shown = log().lines().filter { it.contains("To the engineers: note ") }
            .map { it.substringAfter("note ").substringBefore(' ').toInt() }
        // The shown numbers must run without gaps or repeats up to 650, starting wherever the
        // screen's log restarted.
        assertEquals((shown.first()..650).toList(), shown)
    }
}
