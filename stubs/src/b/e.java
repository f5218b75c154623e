// Stand-in for OkHttp 3's Call (the code never names it; it holds what v.a(y) returns): runs the
// request over java.net.HttpURLConnection.
package b;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class e {
    private final v client;
    private final y request;

    e(v client, y request) {
        this.client = client;
        this.request = request;
    }

    /** execute: sends the request and returns the response whatever its status code. */
    public aa a() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(client.connectTimeoutMillis);
            connection.setReadTimeout(client.readTimeoutMillis);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                byte[] bytes = request.body.bytes();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", p.CONTENT_TYPE);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                in = new ByteArrayInputStream(new byte[0]);
            }
            return new aa(new ab(in, connection), code);
        } catch (IOException | RuntimeException ex) {
            connection.disconnect();
            throw ex;
        }
    }
}
