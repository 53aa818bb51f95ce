package com.elnonix.vpn.core;

public final class NoticeSupplier implements kotlin.jvm.functions.Function0 {
    // Selects the target call.
    public final int kind;
    public final NoticeChannel channel;
    public final Long uid;
    public final String text;

    public NoticeSupplier(NoticeChannel noticeChannel, Long uid, String text, int kind) {
        this.kind = kind;
        this.channel = noticeChannel;
        this.uid = uid;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        // Kind 0 arms the notice channel with the uid and text; any other kind commits a snapshot
        // with the same pair.
        switch (this.kind) {
            case 0:
                return NoticeChannel.arm(this.channel, this.uid, this.text);
            default:
                return NoticeChannel.commitSnapshot(this.channel, this.uid, this.text);
        }
    }
}
