package com.elnonix.vpn.core;

public enum CheckResult {
    ACTIVE,
    RETIRED,
    RETRY,
    INVALID;

    private static final enums.EnumEntries $ENTRIES;

    static {
        // Built once from values(), in declaration order: ACTIVE, RETIRED, RETRY, INVALID.
        $ENTRIES = support.EnumSupport.entriesOf(values());
    }

    public static enums.EnumEntries getEntries() {
        return $ENTRIES;
    }
}
