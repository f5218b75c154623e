// Stand-in for OkHttp 3's ResponseBody (the code never names it; it is what aa.e() returns): the
// response stream of an HttpURLConnection; closing it ends the connection.
package b;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ab implements Closeable {
    private final InputStream in;
    private final HttpURLConnection connection;

    ab(InputStream in, HttpURLConnection connection) {
        this.in = in;
        this.connection = connection;
    }

    /** byteStream. */
    public InputStream c() {
        return in;
    }

    @Override
    public void close() {
        try {
            in.close();
        } catch (IOException ignored) {
        }
        connection.disconnect();
    }
}
