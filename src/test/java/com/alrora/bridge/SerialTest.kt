/*
 * Drives the serial part of the main screen through the real activity and service. It covers
 * scanning for an adapter, opening the port by tap or remotely, USB permission answers, demo mode
 * and the trust switch for remote settings. Adapters come from Host.plugUsbDevice and engineers
 * from Console. Each test reads its result from status texts, toasts, the log view or saved Prefs.
 */
package com.alrora.bridge

import host.Host
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SerialTest : Screen() {

    private fun log() = text(R.id.tvLog)
    /**
     * Fails unless an admitted frame reaches the console within runUntil's rounds.
     */
    private fun admitted() = console("Ana").also { assertNotNull(it.next("admitted")) }
    /**
     * Data bits and stop bits are fixed at 8 and 1, so only baud, parity and flow vary between
     * calls.
     */
    private fun config(baud: Int, parity: String, flow: String) = JSONObject().put("type", "serial-config")
        .put("params", JSONObject().put("baud", baud).put("dataBits", 8).put("stopBits", 1).put("parity", parity).put("flow", flow))
    private fun frame(type: String) = JSONObject().put("type", type)

    private fun Console.nextBytes(): ByteString? {
        var got: ByteString? = null
        Host.runUntil { got = bytes.poll(); got != null }
        return got
    }

    @Test
    fun scanListsTheAdapterOrSaysThereIsNone() {
        launch()
        click(R.id.btnScan)
        assertEquals("No USB serial device found." to "No USB serial device", toast() to selected(R.id.spDevice))
        Host.plugUsbDevice(permission = true)
        click(R.id.btnScan)
        assertEquals("FT232R USB UART (USB 0403:6001)", selected(R.id.spDevice))
        assertEquals("FT232R USB UART (USB 0403:6001)", text(R.id.tvAdapter))
    }

    @Test
    fun anOpenPortBridgesBytesBothWaysWithCounters() {
        Host.plugUsbDevice(permission = true)
        launch()
        connect()
        val ana = admitted()
        click(R.id.btnOpenSerial)
        // Nothing was configured, so the port opens at 9600 baud with 8 data bits, no parity and 1
        // stop bit.
        await("port open") { text(R.id.tvSerial) == "Serial: open console 9600-8N-1" }
        ana.socket.send("show version\r".encodeUtf8())
        assertEquals("show version\r", ana.nextBytes()?.utf8())
        // "show version\r" is 13 bytes, so both counters reach 13 once the bytes have passed
        // through and come back to Ana.
        await("counters") { text(R.id.tvCounters) == "RX 13  ·  TX 13" }
        click(R.id.btnCloseSerial)
        assertEquals("Serial: idle", text(R.id.tvSerial))
    }

    @Test
    fun withoutPermissionTheDialogDecides() {
        val device = Host.plugUsbDevice(permission = false)
        launch()
        click(R.id.btnOpenSerial)
        // Without permission, tapping Open starts no service; opening waits for the answer in the
        // dialog.
        assertNull(shadowOf(app).peekNextStartedService())
        Host.answerUsbPermission(device, granted = false)
        idle()
        assertEquals("USB permission denied.", toast())
        click(R.id.btnOpenSerial)
        Host.answerUsbPermission(device, granted = true)
        await("port open") { text(R.id.tvSerial) == "Serial: open console 9600-8N-1" }
    }

    @Test
    fun theDemoDeviceAnswersTheEngineersInsteadOfHardware() {
        Host.plugUsbDevice(permission = true)
        launch()
        // With demo switched on first, a manual open is refused with a toast, and connecting alone
        // puts the port into demo.
        click(R.id.swDemo)
        click(R.id.btnOpenSerial)
        assertEquals("Turn demo mode off first.", toast())
        connect()
        assertEquals("Serial: demo", text(R.id.tvSerial))
        val ana = admitted()
        ana.socket.send("ping".encodeUtf8())
        assertEquals("ping", ana.nextBytes()?.utf8())
        click(R.id.swDemo)
        await("demo off") { text(R.id.tvSerial) == "Serial: idle" }
        ana.socket.send("ping".encodeUtf8())
        // With demo off and no port open, bytes from a console are not passed on, and the log says
        // so.
        await("bytes dropped") { log().contains("Bytes from the engineers dropped") }
    }

    @Test
    fun aTrustedEngineerSetsTheParametersAndOpensAndClosesThePort() {
        Host.plugUsbDevice(permission = true)
        launch()
        click(R.id.swTrustCfg)
        connect()
        val ana = admitted()
        // With trust switched on, a config frame moves the spinners and is saved, and even parity
        // is stored as 2.
        ana.send(config(115200, "even", "hardware"))
        await("spinners follow") { selected(R.id.spBaud) == "115200" }
        assertEquals("E" to "RTS/CTS", selected(R.id.spParity) to selected(R.id.spFlow))
        assertEquals(SerialParams(115200, 8, 1, 2, "hardware"), Prefs.loadSerial(app))
        ana.send(frame("serial-open"))
        await("port open") { text(R.id.tvSerial) == "Serial: open console 115200-8E-1" }
        ana.send(config(57600, "odd", "none"))
        // A config that arrives while the port is open is applied to it, and the status then shows
        // the new settings.
        await("applied to the open port") { text(R.id.tvSerial) == "Serial: open console 57600-8O-1" }
        ana.send(frame("serial-close"))
        await("port closed") { text(R.id.tvSerial) == "Serial: idle" }
    }

    @Test
    fun remoteControlIsRefusedUntrustedInvalidOrWithoutAUsableDevice() {
        launch()
        connect()
        val ana = admitted()
        ana.send(config(115200, "even", "none"))
        ana.send(frame("serial-open"))
        await("untrusted") { log().contains("Remote port control refused: trust is off.") }
        assertEquals(SerialParams(), Prefs.loadSerial(app))
        // The config frame went out before the open frame, so by the time the open refusal is
        // logged, the config refusal is already in the log.
        assertTrue(log().contains("Remote serial config refused: trust is off."))
        click(R.id.swTrustCfg)
        ana.send(config(12345, "even", "none"))
        await("invalid") { log().contains("parameters not allowed") }
        assertEquals(SerialParams(), Prefs.loadSerial(app))
        ana.send(frame("serial-open"))
        await("no device") { log().contains("Remote open: no USB serial device attached.") }
        Host.plugUsbDevice(permission = false)
        ana.send(frame("serial-open"))
        await("no permission") { log().contains("Remote open needs USB permission") }
        // None of the refused requests opened the port.
        assertEquals("Serial: idle", text(R.id.tvSerial))
    }
}
