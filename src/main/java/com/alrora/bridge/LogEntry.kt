/*
 * Holds one log line with its epoch-millisecond time, a one-character level and its text; timeText
 * formats that time on every read.
 */
package com.alrora.bridge

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 一条日志记录。 */
data class LogEntry(val time: Long, val level: Char, val message: String) {
    val timeText: String get() = FMT.format(Date(time))
    companion object {
        private val FMT = SimpleDateFormat("", Locale.US)
    }
}
