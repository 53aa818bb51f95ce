package d0

import a.a_2.x
import a.a_2.y
import l0.p_2

/**
 * Базовый класс для одиночного элемента контекста.
 * Предоставляет реализации по умолчанию для [e], [i] и [g].
 */
abstract class a_2(
    @JvmField val b: h_2
) : g_2 {

    /**
     * Folding a single element applies the operation once, to the initial value and this element.
     */
    final override fun e(initial: Any?, operation: p_2): Any? =
        operation.a(initial, this)

    final override fun f(context: i_2): i_2 =
        y(this, context)

    override fun g(key: h_2): i_2 =
        x(this, key)

    final override fun getKey(): h_2 = b

    /**
     * Answers only for its own key, so one element behaves as a context of size one.
     */
    override fun i(key: h_2): g_2? =
        if (getKey() == key) this else null

}
