package d0

import java.io.Serializable
import l0.p_2

/**
 * Empty context: folds return the initial value, lookups give null, and plus returns the other
 * context. The shared j.b instance is what identity checks compare against.
 */
class j : i_2, Serializable {

    override fun e(initial: Any?, operation: p_2): Any? = initial

    override fun f(context: i_2): i_2 = context

    override fun g(key: h_2): i_2 = this

    override fun hashCode(): Int = 0

    override fun i(key: h_2): g_2? = null

    override fun toString(): String = "EmptyCoroutineContext"

    companion object {
        @JvmField
        val b = j()
    }
}
