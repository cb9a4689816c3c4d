/*
 * Sends a byte array to a receiver over XMODEM with 128-byte blocks, using CRC or checksum
 * depending on the receiver's first start byte. run() reads in short slices and feeds each byte to
 * handleByte, which moves a stage machine through five stages: start, awaiting block ACK, one CAN
 * seen, awaiting EOT ACK, and finished. sendBlock, sendEot and onTimeout set the stage and reply
 * deadline before writing. finish moves to the finished stage once and reports the result through
 * onDone. Only cancelled is volatile, so cancel can be called from another thread while run loops.
 */
package com.alrora.bridge

import java.util.Arrays
import kotlin.math.max
import kotlin.math.min

/**
 * XMODEM / XMODEM-CRC 发送。
 * 标准 128B 数据块。帧头 1 字节 '\x01'，块号 1 字节，~块号 1 字节，数据 128 字节，
 * 校验：checksum 模式 1 字节，CRC 模式 2 字节（高8位在前）。对端发 'C' 选 CRC，'\x15'(NAK) 选 checksum。
 *
 * 纯协议状态机；串口读写与日志/进度都走回调。
 */
class XmodemSend(
    private val data: ByteArray,
    private val size: Int,
    private val write: (ByteArray) -> Unit,
    private val read: (ByteArray, Int) -> Int,
    private val onProgress: (acked: Int, total: Int) -> Unit,
    private val onDone: (err: String?) -> Unit,
    private val log: (String) -> Unit
) {
    companion object {
        private const val SOH = 0x01
        private const val EOT = 0x04
        private const val ACK = 0x06
        private const val NAK = 0x15
        private const val CAN = 0x18
        private const val PAD = 0x1A
        private const val BLK = 128
        private const val MAX_RETRIES = 10
        private const val MAX_EOT_TRIES = 6
        private const val REPLY_MS = 3000L
        private const val IDLE_MS = 60000L
        private const val START_HINT_MS = 10_000L
        private const val MODE_CRC = 1
        private const val MODE_SUM = 2

        /** CRC-16/XMODEM，poly 0x1021，初值 0 */
        fun crc16(buf: ByteArray, off: Int, len: Int): Int {
            var c = 0
            for (i in 0 until len) {
                // Each byte enters the top 8 bits and is shifted out MSB-first. The mask on the
                // next lines keeps the value to 16 bits.
                c = c xor ((buf[off + i].toInt() and 0xFF) shl 8)
                for (b in 0 until 8) {
                    c = if (c and 0x8000 != 0) ((c shl 1) xor 0x1021) else (c shl 1)
                    c = c and 0xFFFF
                }
            }
            return c
        }
    }

    private var mode = 0   // 0 未定，1 CRC，2 checksum
    private var stage = 0  // 0 等 'C'/NAK 起手，1 等块 ACK，2 收到一个 CAN 等第二个，3 EOT 等 ACK，4 结束
    /**
     * Start in data of the block being sent. It grows by 128 only on ACK, so after the last block
     * it can exceed size.
     */
    private var offset = 0
    /**
     * Number of the current block. It starts at 1 and wraps from 255 to 0.
     */
    private var blk = 1
    /**
     * Shared by block NAKs and by every reply timeout, including EOT timeouts. Only a block ACK
     * resets it.
     */
    private var retries = 0
    private var eotTries = 0
    private var deadline = 0L
    private var bytesAcked = 0
    /**
     * Set at construction, so the 60-second idle limit also covers the wait before any data
     * arrives.
     */
    private var lastRx = System.currentTimeMillis()
    private var lastHint = 0L
    /**
     * Reused for every block. Checksum mode sends only the first 132 bytes.
     */
    private val frame = ByteArray(3 + BLK + 2) // hdr(3) + data(128) + crc(2)

    @Volatile
    private var cancelled = false

    /** 外部取消：主循环在下一轮读返回时退出 */
    fun cancel() { cancelled = true }

    /** 主循环，需在后台线程调用；完成/取消/超时都经 onDone 报告（不抛异常） */
    fun run() {
        val buf = ByteArray(512)
        log("XMODEM 等待设备就绪（设备端应已进入接收状态）…")
        while (!cancelled && stage != 4) {
            // n stays 0 when a read throws after cancel, so that pass handles no bytes.
            var n = 0
            try {
                n = read(buf, 200)
            } catch (e: Exception) {
                // 读失败（串口已关闭或拔出）：报告真实错误并结束；已取消时交给循环后的取消处理
                if (!cancelled) { finish("串口读取失败：${e.message ?: e}"); return }
            }
            val now = System.currentTimeMillis()
            if (n > 0) {
                lastRx = now
                for (i in 0 until n) {
                    // A byte can end the transfer mid-buffer; the bytes after it are dropped.
                    if (stage == 4) break
                    handleByte(buf[i].toInt() and 0xFF, now)
                }
            }
            if (stage == 4) break

            // Only stages 1 and 3 have reply deadlines. Stage 2 waits until another byte arrives
            // or the idle limit hits.
            if (stage == 1 || stage == 3) {
                if (now > deadline) onTimeout(now)
            } else if (stage == 0) {
                // 等设备起手的过程中，超时只给操作提示，不重试不报错
                if (now - lastRx >= START_HINT_MS && now - lastHint >= START_HINT_MS) {
                    lastHint = now
                    log("仍在等待设备进入接收状态…（设备上执行 ROM monitor 的接收命令后会自动开始）")
                }
            }
            // Checked in every stage, so even the start wait ends after 60 silent seconds.
            if (now - lastRx > IDLE_MS) {
                finish("60 秒没有任何串口数据 —— 设备可能没在等接收")
                return
            }
        }
        if (cancelled) finish("已取消")
    }

    private fun handleByte(b: Int, now: Long) {
        when (stage) {
            // Any other byte before the start byte is ignored.
            0 -> when (b) {
                'C'.code -> { mode = MODE_CRC; sendBlock(now) }
                NAK -> { mode = MODE_SUM; sendBlock(now) }
            }
            1 -> when (b) {
                ACK -> {
                    retries = 0
                    offset += BLK
                    // Example: with size 300, ACKs give offset 128, 256, 384 and bytesAcked 128,
                    // 256, 300. The third ACK triggers EOT.
                    bytesAcked = min(size, offset)
                    onProgress(bytesAcked, size)
                    blk = (blk + 1) and 0xFF
                    if (bytesAcked >= size) sendEot(now) else sendBlock(now)
                }
                NAK -> {
                    retries++
                    if (retries > MAX_RETRIES) { finish("连续 10 次被拒，设备可能不支持 XMODEM"); return }
                    log("块 ${blk} 被拒，重发 $retries/$MAX_RETRIES")
                    sendBlock(now)
                }
                CAN -> stage = 2
            }
            2 -> when (b) {
                CAN -> finish("设备取消了传输 (CAN)")
                else -> { stage = 1; handleByte(b, now) } // 单个 CAN 后收到其他字节，回到等块 ACK
            }
            3 -> when (b) {
                ACK -> finish(null)
                NAK -> {
                    // sendEot already set this to 1, so NAKs allow 5 resends and 6 EOTs in total.
                    eotTries++
                    if (eotTries > MAX_EOT_TRIES) { finish("EOT 一直被拒"); return }
                    writeRaw(byteArrayOf(EOT.toByte()), now)
                    deadline = now + REPLY_MS
                }
            }
        }
    }

    private fun onTimeout(now: Long) {
        // The 11th consecutive timeout gives up.
        retries++
        if (retries > MAX_RETRIES) { finish("设备无应答，已放弃"); return }
        if (stage == 3) {
            log("EOT 应答超时，重发 ($retries/$MAX_RETRIES)")
            writeRaw(byteArrayOf(EOT.toByte()), now)
            deadline = now + REPLY_MS
        } else {
            log("应答超时，重发块 $blk ($retries/$MAX_RETRIES)")
            sendBlock(now)
        }
    }

    private fun sendBlock(now: Long) {
        Arrays.fill(frame, PAD.toByte())
        frame[0] = SOH.toByte()
        frame[1] = blk.toByte()
        frame[2] = (blk.inv() and 0xFF).toByte()
        // Bytes left for this block. The last block's tail stays PAD, and an empty input sends one
        // all-PAD block.
        val valid = max(0, min(BLK, size - offset))
        if (valid > 0) System.arraycopy(data, offset, frame, 3, valid)
        val length: Int
        if (mode == MODE_CRC) {
            val c = crc16(frame, 3, BLK)
            // High byte first, as the class comment specifies.
            frame[3 + BLK] = ((c ushr 8) and 0xFF).toByte()
            frame[3 + BLK + 1] = (c and 0xFF).toByte()
            length = 3 + BLK + 2
        } else {
            var s = 0
            // Sum modulo 256 of all 128 data bytes, padding included.
            for (i in 0 until BLK) s = (s + (frame[3 + i].toInt() and 0xFF)) and 0xFF
            frame[3 + BLK] = s.toByte()
            length = 3 + BLK + 1
        }
        // This also moves the machine out of stage 0 on the first send.
        stage = 1
        deadline = now + REPLY_MS
        writeRaw(frame.copyOf(length), now)
    }

    private fun sendEot(now: Long) {
        stage = 3
        eotTries++
        log("文件已发完，发送 EOT…")
        writeRaw(byteArrayOf(EOT.toByte()), now)
        deadline = now + REPLY_MS
    }

    private fun writeRaw(bytes: ByteArray, now: Long) {
        try {
            write(bytes)
        } catch (e: Exception) {
            // After this, stage is 4, so the loop exits even though the caller goes on to set a
            // deadline.
            finish("写串口失败: ${e.message ?: ""}")
        }
    }

    private fun finish(err: String?) {
        // Makes sure onDone runs at most once, even when a read failure, cancel and a timeout
        // overlap.
        if (stage == 4) return
        stage = 4
        onDone(err)
    }
}
