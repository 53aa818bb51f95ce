/*
 * Reports whether cleanup released the tunnel, together with named stage values.
 */
package com.elnonix.vpn.core

class CleanupReport(val released: Boolean, val stages: Map<String, Long>)
