/*
 * Four possible outcomes of a check: active, retired, retry or invalid.
 */
package com.elnonix.vpn.core;

public enum CheckResult {
    ACTIVE,
    RETIRED,
    RETRY,
    INVALID
}
