/*
 * JNI bindings to the hev-socks5-tunnel library, which is loaded when the class initializes;
 * create returns the handle that start, snapshot and stop then take.
 */
package com.elnonix.vpn.core;

public final class HevNative {
    static {
        System.loadLibrary("hev-socks5-tunnel");
    }

    private HevNative() {
    }

    public static native long create();

    public static native boolean start(long handle, String config, int tunFd);

    public static native long[] snapshot(long handle);

    public static native boolean stop(long handle);
}
