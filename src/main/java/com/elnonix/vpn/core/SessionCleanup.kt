package com.elnonix.vpn.core

import java.util.LinkedHashMap

/**
 * Ordered, best-effort stop cleanup with optional bounded retries.
 *
 * Every stage is timed; a stage that fails or throws is recorded as `fail.<stage>`. The tun and
 * config stages only run once the forwarder has stopped.
 */
internal class SessionCleanup(
    private val forwarder: () -> Boolean,
    private val tun: () -> Boolean,
    private val engine: () -> Boolean,
    private val config: () -> Boolean,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    fun run(): CleanupReport {
        val stageTimings = LinkedHashMap<String, Long>()
        val started = clock()

        /** Executes [stage], records its duration and a generic fail marker. */
        fun runTimed(name: String, stage: () -> Boolean): Boolean {
            val begin = clock()
            var outcome = false
            try {
                outcome = stage()
            } catch (_: Throwable) {
                outcome = false
            }
            stageTimings[name] = clock() - begin
            // The value 1 is a flag, not a duration.
            if (!outcome) stageTimings["fail.$name"] = 1

            return outcome
        }

        val forwarderStopped = runTimed("forwarder", forwarder)
        // When the forwarder did not stop, tun and config are skipped, get no timing, and count as
        // failed. The engine stage always runs.
        val tunClosed = if (forwarderStopped) runTimed("tun", tun) else false
        val engineStopped = runTimed("engine", engine)
        val configCleared = if (forwarderStopped) runTimed("config", config) else false

        stageTimings["total"] = clock() - started

        // Released only when all four stages succeeded, so a skipped stage blocks release.
        return CleanupReport(forwarderStopped && tunClosed && engineStopped && configCleared, stageTimings)
    }

    /**
     * Runs [run] and, while it reports no release, retries up to [maxRetries] times as long as
     * [retryable] allows it and [budgetMs] is not used up, sleeping [pauseMs] before each retry.
     * The first run's stages are kept; every retry's stages are recorded as `retryN.stage`.
     */
    fun runRetrying(
        maxRetries: Int = DEFAULT_RETRIES,
        pauseMs: Long = DEFAULT_PAUSE_MS,
        budgetMs: Long = DEFAULT_BUDGET_MS,
        retryable: () -> Boolean = { true },
        sleep: (Long) -> Unit = { ms -> sleepMillis(ms) },
    ): CleanupReport {
        val started = clock()
        var attempt = run()
        val merged = LinkedHashMap<String, Long>(attempt.stages)
        var retries = 0
        // The budget is measured from before the first run and checked only before the pause, so
        // the last retry may end after budgetMs.
        while (!attempt.released && retries < maxRetries && retryable() &&
            clock() - started < budgetMs) {
            retries++
            sleep(pauseMs)
            attempt = run()
            for ((stage, duration) in attempt.stages) {
                // Each run's own total is dropped, and the merged total covers all attempts and
                // pauses.
                if (stage == "total") continue
                // For example, the second retry's tun stage is stored as "retry2.tun".
                merged["retry$retries.$stage"] = duration
            }
        }
        if (retries > 0) merged["retries"] = retries.toLong()
        merged["total"] = clock() - started

        return CleanupReport(attempt.released, merged)
    }

    companion object {
        const val DEFAULT_RETRIES: Int = 2
        const val DEFAULT_PAUSE_MS: Long = 300L
        const val DEFAULT_BUDGET_MS: Long = 8_000L

        @JvmStatic
        fun sleepMillis(ms: Long) = Thread.sleep(ms)
    }
}
