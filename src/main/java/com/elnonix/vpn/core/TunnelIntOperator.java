/*
 * Stateless IntUnaryOperator that delegates each value to NativeTunnelRuntime.boundedIncrement.
 */
package com.elnonix.vpn.core;

import java.util.function.IntUnaryOperator;

public final class TunnelIntOperator implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int i) {
        return NativeTunnelRuntime.boundedIncrement(i);
    }
}
