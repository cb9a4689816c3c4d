/*
 * Tests XmodemSend against a scripted receiver that sends a 300-byte input as 128-byte blocks. One
 * run uses a CRC tail and one a one-byte sum. The tests check the frame layout, a resent block,
 * the closing byte, progress, and what reaches onDone.
 */
package com.alrora.bridge

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class XmodemSendTest {

    private val input = ByteArray(300) { (it * 7 + 3).toByte() }

    /** Plays the receiving device: [start] opens the run, [answer] replies to the n-th write (from 1). */
    private class Receiver(start: Int, val answer: (write: ByteArray, n: Int) -> List<Int>) {
        val writes = mutableListOf<ByteArray>()
        val progress = mutableListOf<Int>()
        val done = mutableListOf<String?>()
        private val pending = ArrayDeque(listOf(start))

        /**
         * read drains every queued reply byte into buf and returns the count, which is 0 when
         * nothing is waiting. write queues answer's reply for the write, numbered by writes.size
         * after the write is added.
         */
        fun receive(data: ByteArray) = XmodemSend(data, data.size,
            write = { writes += it; pending += answer(it, writes.size) },
            read = { buf, _ -> var n = 0; while (pending.isNotEmpty()) buf[n++] = pending.removeFirst().toByte(); n },
            onProgress = { acked, _ -> progress += acked },
            onDone = { done += it },
            log = {}).run()
    }

    private fun assertFrame(frame: ByteArray, blk: Int) {
        assertEquals(listOf(0x01, blk, 0xFF - blk), frame.take(3).map { it.toInt() and 0xFF })
    }

    @Test(timeout = 10_000)
    fun crcRunResendsARefusedBlockAndEndsWithEot() {
        val device = Receiver('C'.code) { _, n -> listOf(if (n == 1) 0x15 else 0x06) }
        device.receive(input)

        assertEquals(0x31C3, XmodemSend.crc16("123456789".toByteArray(), 0, 9))
        // The writes are block 1 (refused by the first reply), block 1 again, blocks 2 and 3, and
        // the single EOT byte. Dropping the last write leaves four frames of 3 + 128 + 2 = 133
        // bytes.
        val frames = device.writes.dropLast(1)
        assertEquals(listOf(133, 133, 133, 133), frames.map { it.size })
        frames.zip(listOf(1, 1, 2, 3)).forEach { (frame, blk) ->
            assertFrame(frame, blk)
            val crc = XmodemSend.crc16(frame, 3, 128)
            assertEquals(listOf(crc shr 8, crc and 0xFF), frame.takeLast(2).map { it.toInt() and 0xFF })
        }
        // 300 bytes fill three 128-byte blocks only up to 384, so 84 bytes of 0x1A pad the last
        // block; the refused copy is skipped.
        assertArrayEquals(input + ByteArray(84) { 0x1A }, frames.drop(1).flatMap { it.slice(3 until 131) }.toByteArray())
        assertArrayEquals(byteArrayOf(0x04), device.writes.last())
        // Progress counts acknowledged bytes capped at the input size, so the last value is 300,
        // not 384.
        assertEquals(listOf(128, 256, 300), device.progress)
        assertEquals(listOf<String?>(null), device.done)
    }

    @Test(timeout = 10_000)
    fun checksumRunAndTheReceiversCancel() {
        val device = Receiver(0x15) { _, n -> if (n == 1) listOf(0x06) else listOf(0x18, 0x18) }
        device.receive(input)

        // Without 'C' each frame is 132 bytes and ends in the low byte of the data sum. The second
        // write gets two cancel bytes, so only 128 bytes are acknowledged and onDone gets one
        // message that names CAN.
        assertEquals(listOf(132, 132), device.writes.map { it.size })
        device.writes.forEachIndexed { i, frame ->
            assertFrame(frame, i + 1)
            assertEquals(frame.slice(3 until 131).sumOf { it.toInt() and 0xFF } and 0xFF, frame[131].toInt() and 0xFF)
        }
        assertEquals(listOf(128), device.progress)
        assertEquals(1, device.done.size)
        assertTrue(device.done[0]?.contains("CAN") == true)
    }
}
