/*
 * Singleton that holds string keys for install-source settings screens, plus ORDER, a fixed list
 * of five of those keys; NONE is not in that list.
 */
package com.elnonix.vpn.core;

import java.util.List;

public final class InstallSourceSettings {

    public static final InstallSourceSettings INSTANCE = new InstallSourceSettings();

    public static final String APP = "app";
    public static final String DETAILS = "details";
    public static final String LIST = "list";
    public static final String NONE = "none";
    public static final String SECURITY = "security";
    public static final String ROOT = "settings";

    /**
     * List.of makes the list immutable, so add or remove throws; the last entry, settings, is the
     * value of the ROOT constant.
     */
    public static final List<String> ORDER = List.of(new String[]{"app", "list", "security", "details", "settings"});

    private InstallSourceSettings() {
    }

    public final List<String> getORDER() {
        return ORDER;
    }
}
