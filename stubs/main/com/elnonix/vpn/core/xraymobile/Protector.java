// Stand-in for the gomobile-bound Protector callback of the Go proxy engine (xraymobile), which cannot be
// had here. NativeTunnelRuntime builds one from a Kotlin lambda `Protector { fd -> ... }` that passes the
// descriptor to VpnService.protect(int) and answers whether it was protected.
package com.elnonix.vpn.core.xraymobile;

@FunctionalInterface
public interface Protector {
    boolean protect(int fd);
}
