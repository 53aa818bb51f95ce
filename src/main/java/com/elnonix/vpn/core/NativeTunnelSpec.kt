package com.elnonix.vpn.core

import java.util.regex.Pattern

/**
 * One validated native tunnel startup request: a SOCKS port in 1024..65535, at least one route,
 * and SOCKS credentials of 16-64 ASCII letters or digits.
 */
class NativeTunnelSpec(
    val xrayJson: String,
    val socksPort: Int,
    val socksUser: String,
    val socksPassword: String,
    routes: List<Pair<String, Int>>,
    val onlyApplication: String? = null,
) {
    init {
        require(socksPort in 1024..65535)
        require(routes.isNotEmpty())
        // User and password share one rule: the whole string must be 16 to 64 ASCII letters or
        // digits.
        val secretPattern = Pattern.compile("[A-Za-z0-9]{16,64}")
        require(secretPattern.matcher(socksUser).matches())
        require(secretPattern.matcher(socksPassword).matches())
    }

    /**
     * Copied so later changes to the caller's list cannot alter the routes checked in init.
     */
    val routes: List<Pair<String, Int>> = routes.toList()
}
