/*
 * Checks the strict JSON reader and writer and the two JSON-backed records, AccountSnapshot and
 * NoticeSession. It round-trips values and feeds in single-field changes that must be refused.
 */
package com.elnonix.vpn.core

import org.junit.Assert.*
import org.junit.Test

class NoticeParsingTest {
    @Test
    fun jsonReadsTheGrammarAndRefusesTheRest() {
        assertEquals(
            mapOf("a" to listOf(1L, 0L, 2.5, 1000.0, 1.0E20, true, false, null, "é\n\"/\t"), "b" to emptyMap<String, Any>()),
            NoticeJson.parse(""" { "a" : [1, -0, 2.5, 1e3, 100000000000000000000, true, false, null, "\u00e9\n\"\/\t"], "b": {} } """),
        )
        val bad = listOf("", " ", "{", "[1,]", "{\"a\":1,}", "{\"a\" 1}", "{a:1}", "01", "1.", "-", ".5", "+1", "1e", "'a'",
            "tru", "nul", "\"a", "\"\\x\"", "\"\\u12g4\"", "\"\t\"", "1 2", "[1]x", "NaN", "[".repeat(100_000))
        // take(9) keeps the assertion message short for the 100000-bracket input.
        for (text in bad) assertThrows(text.take(9), NoticeJsonException::class.java) { NoticeJson.parse(text) }
        val value = mapOf("k\"\\\u0001" to listOf(-5L, 0.5, "a\b\u000C\r"), "n" to null)
        // Keys and strings that hold quotes, backslashes and control characters must survive a
        // write followed by a parse.
        assertEquals(value, NoticeJson.parse(NoticeJson.write(value)))
    }

    @Test
    fun snapshotStrictAndStored() {
        val full = AccountSnapshot("paid", true, "10.02.2027", 30, 1, 2, 3, 4_000_000_000L)
        @Suppress("UNCHECKED_CAST")
        val json = NoticeJson.parse(NoticeJson.write(full.toJson())) as Map<String, Any?>
        assertEquals(full, AccountSnapshot.fromJsonStrict(json))
        for (key in json.keys) {
            // Dropping any single key makes the strict reader refuse the snapshot.
            assertNull(key, AccountSnapshot.fromJsonStrict(json - key))
        }
        // 3000000000 is beyond days_left's Int, 3.0 is not a Long, and "true" is not a Boolean.
        assertNull(AccountSnapshot.fromJsonStrict(json + ("days_left" to 3_000_000_000L)))
        assertNull(AccountSnapshot.fromJsonStrict(json + ("days_left" to 3.0)))
        assertNull(AccountSnapshot.fromJsonStrict(json + ("active" to "true")))
        // The stored-form reader is lenient: missing keys take zero or empty values, and a plan of
        // the wrong type becomes empty.
        assertEquals(AccountSnapshot("", false, "", 0, 7, 0, 0, 0), AccountSnapshot.fromStoredJson(mapOf("referral_count" to 7L, "plan" to 1L)))
        assertNull(AccountSnapshot.fromStoredJson(listOf(json)))
    }

    @Test
    fun sessionReadsItsOwnForm() {
        val session = NoticeSession(42, "sid=a", "tv", -3)
        assertEquals(session, NoticeSession.fromJson(NoticeJson.parse(NoticeJson.write(session.toJson()))))
        val json = session.toJson()
        // client falls back to android when it is missing or not a string.
        assertEquals(session.copy(client = "android"), NoticeSession.fromJson(json - "client"))
        assertEquals(session.copy(client = "android"), NoticeSession.fromJson(json + ("client" to 1L)))
        // Refused: uid 0, uid as an Int rather than a Long, an empty cookie, a missing generation,
        // and input that is not a map.
        for (bad in listOf(json + ("uid" to 0L), json + ("uid" to 42), json + ("cookie" to ""), json - "generation", "x")) {
            assertNull(bad.toString(), NoticeSession.fromJson(bad))
        }
    }
}
