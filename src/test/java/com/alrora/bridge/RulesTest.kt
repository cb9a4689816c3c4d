/*
 * Checks pure rules without Android: the shape of session codes, invite links built from a server
 * address, and the allow-lists that turn remote serial settings into SerialParams.
 */
package com.alrora.bridge

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {

    @Test
    fun codesAreOneLetterAndFourDigitsWithoutLookAlikes() {
        val codes = (1..2000).map { Codes.generate() }
        assertTrue(codes.all { it.matches(Regex("[A-HJ-NP-Z][2-9]{4}")) })
        assertEquals(24, codes.map { it[0] }.toSet().size)
        assertEquals(8, codes.flatMap { it.drop(1).toList() }.toSet().size)
    }

    @Test
    fun inviteUrlKeepsTheSchemeAndHostOnly() {
        // The input is trimmed, the scheme is lower-cased and any path is dropped, but a port is
        // kept. The result is null when there is no scheme, the scheme is not http or https, the
        // host is empty or the code is empty.
        assertEquals("https://relay.example/console.html#/A2345", Codes.inviteUrl(" https://relay.example/ws/x ", "A2345"))
        assertEquals("http://127.0.0.1:8080/console.html#/B6789", Codes.inviteUrl("HTTP://127.0.0.1:8080/ws", "B6789"))
        assertNull(Codes.inviteUrl("relay.example/ws", "A2345"))
        assertNull(Codes.inviteUrl("ftp://relay.example", "A2345"))
        assertNull(Codes.inviteUrl("https:///ws", "A2345"))
        assertNull(Codes.inviteUrl("https://relay.example", ""))
    }

    private val valid = """{"baud":115200,"dataBits":7,"stopBits":2,"parity":"odd","flow":"hardware"}"""

    @Test
    fun remoteSerialParamsMapToSerialParams() {
        assertEquals(SerialParams(115200, 7, 2, 1, "hardware"), parseRemoteSerialParams(JSONObject(valid)))
        // Parity words map to numbers: none is 0, odd is 1 and even is 2.
        assertEquals(2, parseRemoteSerialParams(JSONObject(valid).put("parity", "even"))!!.parity)
        assertEquals(0, parseRemoteSerialParams(JSONObject(valid).put("parity", "none"))!!.parity)
    }

    @Test
    fun remoteSerialParamsOutsideTheAllowListsAreRefused() {
        // Matching is exact and case-sensitive, so "ODD" is refused, and so is a baud given as a
        // string.
        val bad = listOf("baud" to 12345, "baud" to "fast", "dataBits" to 6, "stopBits" to 3, "parity" to "mark",
            "parity" to "ODD", "flow" to "xonxoff")
        for ((key, value) in bad) assertNull("$key=$value", parseRemoteSerialParams(JSONObject(valid).put(key, value)))
        for (key in listOf("baud", "dataBits", "stopBits", "parity", "flow")) {
            assertNull("no $key", parseRemoteSerialParams(JSONObject(valid).apply { remove(key) }))
        }
        assertNull(parseRemoteSerialParams(null))
    }
}
