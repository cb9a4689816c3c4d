package com.alrora.bridge

import org.json.JSONObject

private val ALLOWED_BAUD = intArrayOf(1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200)
private val ALLOWED_DATA_BITS = intArrayOf(7, 8)
private val ALLOWED_STOP_BITS = intArrayOf(1, 2)
private val ALLOWED_PARITY = setOf("none", "even", "odd")
private val ALLOWED_FLOW = setOf("none", "hardware")

/** Validates remote serial parameters against the allow-lists; returns null if any value is not allowed. */
fun parseRemoteSerialParams(p: JSONObject?): SerialParams? {
    if (p == null) return null
    // Missing numeric keys read as 0, which no allow-list holds, so the whole object is rejected.
    val baud = p.optInt("baud", 0)
    val dataBits = p.optInt("dataBits", 0)
    val stopBits = p.optInt("stopBits", 0)
    // A missing string key reads as empty, which the sets reject.
    val parity = p.optString("parity")
    val flow = p.optString("flow")
    if (baud !in ALLOWED_BAUD) return null
    if (dataBits !in ALLOWED_DATA_BITS) return null
    if (stopBits !in ALLOWED_STOP_BITS) return null
    if (parity !in ALLOWED_PARITY) return null
    if (flow !in ALLOWED_FLOW) return null
    // Parity becomes the SerialParams codes: odd 1, even 2, none 0.
    return SerialParams(
        baud, dataBits,
        if (stopBits == 2) 2 else 1,
        when (parity) { "odd" -> 1; "even" -> 2; else -> 0 },
        flow
    )
}
