/*
 * Stand-in for the maker's tunnel library: the caller's side of the key agreement.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import java.security.cert.X509Certificate;

import uz.yt.cipher.dto.KeyExchange;
import uz.yt.eimzo.tunnel.common.Context;

public interface SharedKeyGenerator {
    byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) throws Exception;

    X509Certificate getCertificate(Context context, X509Certificate peerCertificate);
}
