/*
 * Reads and writes a strict JSON dialect with a hand-written recursive-descent parser. parse runs
 * one Reader over the text, reads a single value and refuses anything left after trailing
 * whitespace. Reader keeps one cursor, pos, which every helper shares: each helper starts on the
 * first character of its token and leaves pos just past it, and errors report that offset. write
 * walks maps, iterables and scalars recursively into one StringBuilder. The tests show that its
 * output parses back to an equal value.
 */
package com.elnonix.vpn.core

/**
 * Строгий JSON для полки, сессии и ответа статуса.
 *
 * Объект → LinkedHashMap<String, Any?>, массив → List<Any?>, целое → Long,
 * дробное (или целое вне Long) → Double, плюс Boolean, String и null.
 * Любое отступление от грамматики, включая мусор после значения → [NoticeJsonException].
 */
internal object NoticeJson {
    /** Nesting deeper than this is refused instead of overflowing the stack. */
    private const val MAX_DEPTH = 512

    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value(0)
        reader.skipSpace()
        // Example: "[1]x" reads [1] and stops on x at offset 3, which gives "trailing data at 3".
        if (reader.pos != text.length) throw reader.fail("trailing data")
        return value
    }

    /** Compact JSON; a map key is written as its toString(). */
    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean -> out.append(value)
            is Long, is Int, is Short, is Byte -> out.append(value)
            is Double, is Float -> {
                // Float is widened to Double, so the text is Double's form, e.g. 0.5 or 1.0E20,
                // which number() accepts. NaN and the infinities have no JSON form and fail
                // require with notice_json_number.
                val d = (value as Number).toDouble()
                require(d.isFinite()) { "notice_json_number" }
                out.append(d)
            }
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((key, item) in value) {
                    if (!first) out.append(',')
                    first = false
                    quote(out, key.toString())
                    out.append(':')
                    append(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    append(out, item)
                }
                out.append(']')
            }
            else -> throw IllegalArgumentException("notice_json_type: ${value.javaClass.name}")
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var pos = 0

        /**
         * Example: "{a:1}" fails with "key expected at 1", because obj has stepped past the brace.
         */
        fun fail(what: String) = NoticeJsonException("$what at $pos")

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\n\r") pos++
        }

        fun value(depth: Int): Any? {
            // depth counts the containers around the value being read. A value inside 513 nested
            // arrays or objects throws here, so a text of 100000 '[' fails without deep recursion.
            if (depth > MAX_DEPTH) throw fail("too deep")
            skipSpace()
            if (pos >= text.length) throw fail("unexpected end")
            return when (text[pos]) {
                '{' -> obj(depth)
                '[' -> array(depth)
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> number()
            }
        }

        private fun obj(depth: Int): Map<String, Any?> {
            pos++
            val out = LinkedHashMap<String, Any?>()
            skipSpace()
            // The empty object is handled before the loop because the loop demands a key after '{'
            // and after every ','. For the same reason {"a":1,} fails with "key expected".
            if (peek() == '}') {
                pos++
                return out
            }
            while (true) {
                skipSpace()
                if (peek() != '"') throw fail("key expected")
                val key = string()
                skipSpace()
                expect(':')
                // A repeated key keeps the last value.
                out[key] = value(depth + 1)
                skipSpace()
                when (peek()) {
                    ',' -> pos++
                    '}' -> {
                        pos++
                        return out
                    }
                    else -> throw fail("',' or '}' expected")
                }
            }
        }

        private fun array(depth: Int): List<Any?> {
            pos++
            val out = ArrayList<Any?>()
            skipSpace()
            if (peek() == ']') {
                pos++
                return out
            }
            while (true) {
                // After a comma a value is required, so [1,] fails in number with "value
                // expected".
                out.add(value(depth + 1))
                skipSpace()
                when (peek()) {
                    ',' -> pos++
                    ']' -> {
                        pos++
                        return out
                    }
                    else -> throw fail("',' or ']' expected")
                }
            }
        }

        private fun string(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                if (pos >= text.length) throw fail("unterminated string")
                val c = text[pos++]
                when {
                    c == '"' -> return out.toString()
                    // Raw control characters, such as a literal tab, must arrive escaped inside
                    // strings.
                    c < ' ' -> throw fail("control character in string")
                    c != '\\' -> out.append(c)
                    else -> {
                        if (pos >= text.length) throw fail("unterminated escape")
                        when (val e = text[pos++]) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                // The slice is clipped to the end of the text, so a short tail
                                // yields fewer than four characters and a format failure rather
                                // than an index exception. lowercaseChar lets both A–F and a–f
                                // pass.
                                val hex = text.substring(pos, minOf(pos + 4, text.length))
                                if (hex.length != 4 || !hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) {
                                    throw fail("bad \\u escape")
                                }
                                // Each escape yields one UTF-16 unit; a surrogate pair written as
                                // two escapes is rebuilt by appending both units.
                                out.append(hex.toInt(16).toChar())
                                pos += 4
                            }
                            else -> throw fail("bad escape")
                        }
                    }
                }
            }
        }

        private fun number(): Any {
            val start = pos
            if (peek() == '-') pos++
            // One zero, or a non-zero digit and more digits: leading zeros are refused.
            if (peek() == '0') pos++ else if (peek() in '1'..'9') digits() else throw fail("value expected")
            var integral = true
            if (peek() == '.') {
                pos++
                if (peek() !in '0'..'9') throw fail("digit expected")
                digits()
                integral = false
            }
            if (peek() == 'e' || peek() == 'E') {
                pos++
                if (peek() == '+' || peek() == '-') pos++
                if (peek() !in '0'..'9') throw fail("digit expected")
                digits()
                integral = false
            }
            // Example: "-0" reads as Long 0, while "1e3" is marked non-integral by its exponent
            // and becomes 1000.0 although its value is whole.
            val literal = text.substring(start, pos)
            // An integer beyond Long stays a Double, which the Long-only readers then reject.
            return (if (integral) literal.toLongOrNull() else null) ?: literal.toDouble()
        }

        private fun digits() {
            while (peek() in '0'..'9') pos++
        }

        private fun literal(word: String, value: Any?): Any? {
            // Only the word itself is compared, so "tru" and "nul" fail here. "truex" passes this
            // check and fails later as trailing data or a missing separator.
            if (!text.startsWith(word, pos)) throw fail("value expected")
            pos += word.length
            return value
        }

        private fun expect(c: Char) {
            if (peek() != c) throw fail("'$c' expected")
            pos++
        }

        /** The current character, or NUL at the end (NUL never matches a token). */
        private fun peek(): Char = if (pos < text.length) text[pos] else '\u0000'
    }
}
