package com.elnonix.vpn.core

/**
 * Parses a native stop message: the quoted `err=` text becomes a `diag.err` code and the known
 * numeric `key=value` pairs become `diag.<key>` stages.
 */
internal object StopDiagnostics {
    fun toStages(text: String): Map<String, Long> {
        if (text.isBlank()) return emptyMap()

        val out = LinkedHashMap<String, Long>()
        val err = error.find(text)?.groupValues?.get(1)?.lowercase().orEmpty()
        val tcp = "tcp handlers still running" in err
        val udp = "udp session handlers still running" in err
        // Classifies the error text into a small numeric code.
        out["diag.err"] = when {
            err.isEmpty() -> 0L
            tcp && udp -> 4L
            udp -> 3L
            tcp -> 2L
            "deliver" in err -> 1L
            else -> 9L
        }

        // The quoted err text is blanked first, so numbers inside it are not read. Unlisted keys
        // are dropped, and a repeated key keeps its last value.
        val stats = number.findAll(error.replace(text, " "))
            .mapNotNull { m -> m.groupValues[1].takeIf { it in keys }?.let { it to m.groupValues[2].toLong() } }
            .toList()
        for ((key, value) in stats) {
            out["diag.$key"] = value
        }

        return out
    }

    private val keys = setOf(
        "xreq", "pool", "up", "spd", "gor", "xh", "hs", "fo",
        "rt", "dns", "tcp", "udp", "pw",
    )
    /**
     * For example, "tcp=12 rt=300" gives diag.tcp=12 and diag.rt=300. At most 9 digits always fit
     * a Long.
     */
    private val number = Regex("\\b([a-z]{2,4})=(\\d{1,9})\\b")
    private val error = Regex("err=\"((?:[^\"\\\\]|\\\\.)*)\"")
}
