/*
 * Stand-in for the maker's PKI library: an RFC 3161 client over HTTP.
 */
package uz.yt.cams.us.common.pki.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Provider;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.TimeStamper;

public class TsaClient {
    private final URL url;

    public TsaClient(Provider provider, URL url, TimeStamper timeStamper) {
        this.url = url;
    }

    public TimeStampToken getTimeStampToken(Context context, TimeStampRequest request) throws IOException, TSPException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getEncoded());
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("TSA answered HTTP " + connection.getResponseCode());
        }
        TimeStampResponse response;
        try (InputStream in = connection.getInputStream()) {
            response = new TimeStampResponse(in);
        }
        response.validate(request);
        if (response.getTimeStampToken() == null) {
            throw new TSPException("TSA refused: " + response.getStatusString());
        }
        return response.getTimeStampToken();
    }
}
