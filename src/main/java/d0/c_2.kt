package d0

import a.a_2.z
import java.io.Serializable
import l0.p_2

/**
 * A chain link. `c` is the newest element and `b` the rest. The left side is never j.b, because g
 * and b_2 collapse that case to a single element.
 */
class c_2(
    element: g_2,
    left: i_2
) : i_2, Serializable {

    @JvmField
    val b: i_2 = left

    @JvmField
    val c: g_2 = element

    /**
     * Counts the number of elements in the context. This number is a sum of elements in the left
     * [c_2] and in the right [g_2].
     */
    private fun size(): Int {
        var cur = this
        // Starts at 2 because this link holds c plus at least one element on its left. For
        // example, c_2(x, c_2(y, z)) gives 3.
        var size = 2
        while (true) {
            cur = cur.b as? c_2 ?: return size
            size++
        }
    }

    private fun contains(element: g_2): Boolean =
        i(element.getKey()) == element

    private fun containsAll(context: c_2): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.c)) return false
            val next = cur.b
            if (next is c_2) {
                cur = next
            } else {
                // The end of a chain is a single element, not a c_2.
                return contains(next as g_2)
            }
        }
    }

    /**
     * Returns `true` if both contexts have the same set of elements using an O(n^2) search
     * algorithm where n is a size of the [c_2] chain.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is c_2 && size() == other.size() && other.containsAll(this)

    /**
     * Sums the element hashes along the chain, so two orderings of the same set hash alike,
     * matching the set-based equals.
     */
    override fun hashCode(): Int = b.hashCode() + c.hashCode()

    override fun i(key: h_2): g_2? {
        var cur = this
        while (true) {
            val found = cur.c.i(key)
            if (found != null) return found
            val next = cur.b
            if (next is c_2) {
                cur = next
            } else {
                return next.i(key)
            }
        }
    }

    override fun e(initial: Any?, operation: p_2): Any? =
        operation.a(b.e(initial, operation), c)

    override fun f(context: i_2): i_2 =
        z(this, context)

    override fun g(key: h_2): i_2 {
        // Keys are unique within a chain, so once c matches, the left side is returned untouched.
        c.i(key)?.let { return b }
        val newLeft = b.g(key)
        return when {
            // Returns this when the key is absent, so callers can detect "unchanged" by identity.
            newLeft === b -> this
            newLeft === j.b -> c
            else -> c_2(c, newLeft)
        }
    }

    /**
     * Returns a human-readable string representation of this context consisting of a list of
     * its elements in `[e1, e2, ..., eN]` format.
     */
    override fun toString(): String =
        "[" + (e("", b_2(0)) as String) + "]"
}
