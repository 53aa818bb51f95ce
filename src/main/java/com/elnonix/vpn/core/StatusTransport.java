/*
 * Single-method transport that opens a notice session into a status response within a deadline,
 * and can fail with I/O, key management, key store, algorithm or certificate exceptions.
 */
package com.elnonix.vpn.core;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public interface StatusTransport {
    StatusResponse open(NoticeSession session, long deadline) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
}
