/*
 * Pairs a short code with a reason string for rejecting an archive.
 */
package com.elnonix.vpn.core

data class ArchiveRejection(val code: String, val reason: String)
