/*
 * Carries a tunnel endpoint as a successful JSON response, either as separate host and port or as
 * a single combined address string.
 */
package uz.yt.eimzo.kernel.plugin.tunnel.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTunnelAddressResponse extends JsonSuccessfulResponse {
    private String host;
    private int port;
    private String address;

    public JsonTunnelAddressResponse(final String host, final int port) {
        this.host = host;
        this.port = port;
        this.address = String.format("%s:%d", host, port);
    }

    /**
     * Only the address is set here, so host stays null and port stays zero.
     */
    public JsonTunnelAddressResponse(final String address) {
        this.address = address;
    }
}
