/*
 * One-argument function that turns a crash frame, link address, host address or route into text,
 * with kind choosing the mapping.
 */
package com.elnonix.vpn.core;

import android.net.LinkAddress;
import android.net.RouteInfo;

import java.net.InetAddress;

import kotlin.jvm.functions.Function1;

public final class MappingAdapter implements Function1 {
    // Selects the target call.
    public final int kind;

    public MappingAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 0 to 3 return the mapped text. Any other kind casts the argument to Long, passes
        // it to SessionCleanup.sleepMillis and returns Unit.
        switch (this.kind) {
            case 0:
                return CrashLedger.describeFrame((StackTraceElement) obj);
            case 1:
                return PhysicalNetwork.linkAddressText((LinkAddress) obj);
            case 2:
                return PhysicalNetwork.hostAddressText((InetAddress) obj);
            case 3:
                return PhysicalNetwork.routeText((RouteInfo) obj);
            default:
                SessionCleanup.sleepMillis((Long) obj);
                return kotlin.Unit.INSTANCE;
        }
    }
}
