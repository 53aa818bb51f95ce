/*
 * Two byte-array transforms, seal and open, each returning a byte array.
 */
package com.elnonix.vpn.core;

public interface NoticeSealer {
    byte[] open(byte[] data);

    byte[] seal(byte[] data);
}
