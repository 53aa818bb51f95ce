package com.elnonix.vpn.core;

import java.util.function.BiConsumer;

public final class BiConsumerAdapter implements BiConsumer {
    // Selects the target call.
    public final int kind;
    public final functions.BiFunctionFn function;

    public BiConsumerAdapter(functions.BiFunctionFn biFunctionFn, int kind) {
        this.kind = kind;
        this.function = biFunctionFn;
    }

    @Override
    public final void accept(Object value, Object exception) {
        // Kind 0 requires a ChannelBiFunction and any other kind a ServiceBiFunction; the cast
        // fails if the function doesn't match.
        switch (this.kind) {
            case 0:
                FreeNetVpnChannel.invokeReplyCallback((ChannelBiFunction) this.function, value, exception);
                return;
            default:
                FreeNetVpnService.invokeCompletionCallback((ServiceBiFunction) this.function, value, exception);
                return;
        }
    }
}
