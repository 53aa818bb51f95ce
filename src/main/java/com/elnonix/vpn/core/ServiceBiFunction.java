package com.elnonix.vpn.core;

public final class ServiceBiFunction implements functions.BiFunctionFn {
    public final FreeNetVpnService service;

    public ServiceBiFunction(FreeNetVpnService freeNetVpnService) {
        this.service = freeNetVpnService;
    }

    @Override
    public final Object apply(Object value, Object error) {
        // Adapts a stop completion: value cast to Boolean, error to Throwable.
        return FreeNetVpnService.onStopCompleted(this.service, (Boolean) value, (Throwable) error);
    }
}
