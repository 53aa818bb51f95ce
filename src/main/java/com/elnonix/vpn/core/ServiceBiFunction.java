/*
 * Stop-completion callback for one service: apply casts the value to Boolean and the error to
 * Throwable, passes both to FreeNetVpnService.onStopCompleted and returns Unit.
 */
package com.elnonix.vpn.core;

public final class ServiceBiFunction implements java.util.function.BiFunction {
    public final FreeNetVpnService service;

    public ServiceBiFunction(FreeNetVpnService freeNetVpnService) {
        this.service = freeNetVpnService;
    }

    @Override
    public final Object apply(Object value, Object error) {
        FreeNetVpnService.onStopCompleted(this.service, (Boolean) value, (Throwable) error);
        return kotlin.Unit.INSTANCE;
    }
}
