package d0

import l0.p_2

class b_2(@JvmField val b: Int) : p_2 {
    override fun a(p1: Any?, p2: Any?): Any? {
        // b selects the fold. 0 builds the comma-separated text used by toString. Any other value
        // merges an element into a context, replacing any element with the same key.
        when (b) {
            0 -> {
                val acc = p1 as String
                val element = p2 as g_2
                return if (acc.isEmpty()) element.toString()
                else "$acc, $element"
            }
            else -> {
                val acc = p1 as i_2
                val element = p2 as g_2

                // Убираем из acc элемент с тем же ключом
                val minusKey = acc.g(element.getKey())
                // If acc held only that key, the result is the element alone.
                if (minusKey === j.b) return element

                // Применение Interceptor, если он есть, всегда последний
                val interceptor = minusKey.i(e_2.b) as f_2?
                if (interceptor == null) return c_2(element, minusKey)

                val left = minusKey.g(e_2.b)
                if (left === j.b) return c_2(interceptor, element)
                // Комбинируем в правильном порядке (левый контекст -> element -> Interceptor)
                return c_2(interceptor, c_2(element, left))
            }
        }
    }
}
