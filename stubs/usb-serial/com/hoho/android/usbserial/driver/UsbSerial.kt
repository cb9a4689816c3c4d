/*
 * STAND-IN for the usb-serial-for-android driver package, which no registry here serves. It holds only the
 * members this app calls. Every USB device that UsbManager lists gets a driver with one port, and that port
 * is a plain stand-in device: a loopback that gives back, on read, what was written to it. No real chip is
 * driven.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

interface UsbSerialPort {
    enum class FlowControl { NONE, RTS_CTS }

    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun setFlowControl(flowControl: FlowControl)
    fun write(src: ByteArray, timeout: Int)
    /** Waits up to timeout ms for bytes; returns how many were copied into dest, 0 when none came. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun close()
}

class UsbSerialProber {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { probeDevice(it) }

    /** null when no driver knows the device; this stand-in drives every device. */
    fun probeDevice(device: UsbDevice): UsbSerialDriver? = LoopbackDriver(device)

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}

private class LoopbackDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(LoopbackPort())
}

private class LoopbackPort : UsbSerialPort {
    private val written = LinkedBlockingQueue<ByteArray>()
    private var rest = ByteArray(0)
    @Volatile private var connection: UsbDeviceConnection? = null

    private fun connection() = connection ?: throw IOException("port not open")

    override fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("port already open")
        this.connection = connection
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        connection()
        require(baudRate > 0 && dataBits in 5..8 && stopBits in 1..2 && parity in 0..4) {
            "unsupported parameters $baudRate-$dataBits-$parity-$stopBits"
        }
    }

    override fun setFlowControl(flowControl: UsbSerialPort.FlowControl) { connection() }

    override fun write(src: ByteArray, timeout: Int) {
        connection()
        written.put(src.copyOf())
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        connection()
        if (rest.isEmpty()) rest = written.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        val n = minOf(dest.size, rest.size)
        rest.copyInto(dest, 0, 0, n)
        rest = rest.copyOfRange(n, rest.size)
        return n
    }

    override fun close() {
        connection().close()
        connection = null
        written.clear()
    }
}
