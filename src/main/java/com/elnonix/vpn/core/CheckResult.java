package com.elnonix.vpn.core;

public enum CheckResult {
    ACTIVE,
    RETIRED,
    RETRY,
    INVALID;

    private static final kotlin.enums.EnumEntries $ENTRIES;

    static {
        // Built once from values(), in declaration order: ACTIVE, RETIRED, RETRY, INVALID.
        $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }
}
