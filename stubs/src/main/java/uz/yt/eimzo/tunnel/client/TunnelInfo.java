/*
 * Stand-in for the maker's tunnel library: where the caller sends and receives plain data.
 */
package uz.yt.eimzo.tunnel.client;

import java.net.SocketAddress;

public class TunnelInfo {
    private final SocketAddress proxySocketAddress;

    public TunnelInfo(SocketAddress proxySocketAddress) {
        this.proxySocketAddress = proxySocketAddress;
    }

    public SocketAddress getProxySocketAddress() {
        return proxySocketAddress;
    }
}
