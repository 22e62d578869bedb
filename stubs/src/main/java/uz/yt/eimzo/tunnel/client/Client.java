/*
 * Stand-in for the maker's tunnel library: opens a tunnel over a connected socket and relays
 * a local loopback socket into it.
 */
package uz.yt.eimzo.tunnel.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.InputOutputStream;

public class Client {
    private static final Logger LOG = Logger.getLogger(Client.class.getName());

    public TunnelInfo openTunnel(Socket socket, STPV1ClientHandshake handshake) throws Exception {
        InputOutputStream remote;
        try {
            remote = handshake.handshake(socket);
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        ServerSocket local = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (ServerSocket ss = local) {
                Socket s = ss.accept();
                InputOutputStream.pump(s.getInputStream(), remote.getOutputStream(), s, socket);
                InputOutputStream.pump(remote.getInputStream(), s.getOutputStream(), s, socket);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "tunnel", e);
            }
        }, "tunnel-accept");
        t.setDaemon(true);
        t.start();
        return new TunnelInfo(new InetSocketAddress(local.getInetAddress(), local.getLocalPort()));
    }
}
