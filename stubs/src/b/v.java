// Stand-in for OkHttp 3's OkHttpClient (ProGuard name b.v): a working client that hands each
// request on to java.net.HttpURLConnection.
package b;

import java.util.concurrent.TimeUnit;

public class v {
    final int connectTimeoutMillis;
    final int readTimeoutMillis;

    public v() {
        this(10000, 10000);
    }

    v(int connectTimeoutMillis, int readTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /** newBuilder: a builder starting from this client's settings. */
    public a_2 x() {
        return new a_2(this);
    }

    /** newCall. */
    public e a(y request) {
        return new e(this, request);
    }

    /** Stand-in for OkHttpClient.Builder. */
    public static class a_2 {
        private int connectTimeoutMillis;
        private int readTimeoutMillis;

        a_2(v client) {
            connectTimeoutMillis = client.connectTimeoutMillis;
            readTimeoutMillis = client.readTimeoutMillis;
        }

        /** connectTimeout. */
        public a_2 a(long timeout, TimeUnit unit) {
            connectTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        /** readTimeout. */
        public a_2 b(long timeout, TimeUnit unit) {
            readTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        /** writeTimeout: HttpURLConnection has no write timeout; writes are bounded by the socket alone. */
        public a_2 c(long timeout, TimeUnit unit) {
            return this;
        }

        /** build. */
        public v a() {
            return new v(connectTimeoutMillis, readTimeoutMillis);
        }
    }
}
