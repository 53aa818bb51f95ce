/*
 * Adapts a stored two-argument function to a BiConsumer, so a completion callback that receives a
 * value and an exception can forward both to a channel reply or a service stop handler.
 */
package com.elnonix.vpn.core;

import java.util.function.BiConsumer;

public final class BiConsumerAdapter implements BiConsumer {
    // Selects the target call.
    public final int kind;
    public final java.util.function.BiFunction function;

    public BiConsumerAdapter(java.util.function.BiFunction biFunctionFn, int kind) {
        this.kind = kind;
        this.function = biFunctionFn;
    }

    @Override
    public final void accept(Object value, Object exception) {
        // Kind 0 expects a ChannelBiFunction and every other kind expects a ServiceBiFunction; a
        // function of the other type fails with ClassCastException, and the function's return
        // value is dropped.
        switch (this.kind) {
            case 0:
                ((ChannelBiFunction) this.function).apply(value, exception);
                return;
            default:
                ((ServiceBiFunction) this.function).apply(value, exception);
                return;
        }
    }
}
