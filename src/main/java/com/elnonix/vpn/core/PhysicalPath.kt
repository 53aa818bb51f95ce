package com.elnonix.vpn.core

/**
 * Identity ledger behind [PhysicalNetwork]: records the capabilities, link signature and blocked status of each
 * network token and reports whether a change alters the projection of the known non-VPN networks. Tokens whose
 * transports include VPN are ignored. Equal projections never report a change. Pure, no android.*.
 */
class PhysicalPath {

  internal data class Facts(
    val vpn: Boolean? = null,
    val capabilities: String? = null,
    val link: String? = null,
    val blocked: Boolean? = null,
  )

  /**
   * Iteration order does not matter because projection() sorts its entries.
   */
  private val known = LinkedHashMap<Any, Facts>()

  /**
   * The sorted image of all currently-known networks observed as non-VPN. Tokens whose VPN state is unknown and
   * VPN-transport tokens are excluded.
   */
  fun projection(): String =
    known.filterValues { it.vpn == false }
      .map { (t, f) -> "$t|${f.capabilities}|${f.link}|${f.blocked}" }
      .sorted().joinToString(";")

  private fun update(token: Any, change: (Facts) -> Facts): Boolean {
    // A change to a token whose vpn flag is still null or true leaves the projection equal, so it
    // reports false.
    val before = projection()
    // An unseen token starts from empty Facts with every field null.
    known[token] = change(known[token] ?: Facts())
    return projection() != before
  }

  fun blocked(token: Any, blocked: Boolean): Boolean = update(token) { it.copy(blocked = blocked) }

  fun capabilities(token: Any, vpn: Boolean, signature: String): Boolean =
    update(token) { it.copy(vpn = vpn, capabilities = signature) }

  fun link(token: Any, signature: String): Boolean = update(token) { it.copy(link = signature) }

  fun lost(token: Any): Boolean {
    val before = projection()
    // Removing an unknown or VPN token leaves the projection unchanged and returns false.
    known.remove(token)
    return projection() != before
  }
}
