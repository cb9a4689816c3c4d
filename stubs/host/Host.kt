/*
 * STAND-IN for the Android system around the app under Robolectric (test scope, used by StartApp and the
 * tests). Robolectric only records the services an app starts: this hands each recorded intent to one
 * BridgeService, as the system would. It also plugs a stand-in USB-serial adapter into ShadowUsbManager,
 * answers the USB permission dialog, and runs the paused main looper while the app waits on the network.
 */
package host

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.alrora.bridge.BridgeService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    private var service: ServiceController<BridgeService>? = null
    private var startId = 0

    private val app get() = RuntimeEnvironment.getApplication()
    private val usb get() = app.getSystemService(Context.USB_SERVICE) as UsbManager

    /** Starts the services the app asked for: one BridgeService, created once, each intent delivered. */
    fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service
                ?: Robolectric.buildService(BridgeService::class.java, intent).create().also { service = it }
            controller.get().onStartCommand(intent, 0, ++startId)
        }
    }

    /** Runs the main looper, its clock 50 ms further each round, until done() holds; false after ~rounds. */
    fun runUntil(rounds: Int = 400, done: () -> Boolean): Boolean {
        repeat(rounds) {
            deliverServiceIntents()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The system destroys the service with the app's process. */
    fun stop() {
        service?.destroy()
        service = null
    }

    /** A stand-in USB-serial adapter plugged into the phone. */
    fun plugUsbDevice(permission: Boolean): UsbDevice {
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "1.0",
            arrayOf(), "A10K", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "A10K"
        })
        shadowOf(usb).addOrUpdateUsbDevice(device, permission)
        return device
    }

    /**
     * The user's answer in the USB permission dialog: the system fills the answer into the PendingIntent that
     * the app handed to requestPermission and fires it (an immutable one goes out without the answer).
     */
    fun answerUsbPermission(device: UsbDevice, granted: Boolean) {
        if (granted) shadowOf(usb).addOrUpdateUsbDevice(device, true)
        val asked = Intent("com.alrora.bridge.USB_PERMISSION").setPackage(app.packageName)
        val pi = listOf(PendingIntent.FLAG_MUTABLE, PendingIntent.FLAG_IMMUTABLE).firstNotNullOf {
            PendingIntent.getBroadcast(app, 0, asked, PendingIntent.FLAG_NO_CREATE or it)
        }
        pi.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }
}
