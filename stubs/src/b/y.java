// Stand-in for OkHttp 3's Request (ProGuard name b.y) and its Builder (y.a_2): URL, headers and an
// optional form body to post.
package b;

import java.util.LinkedHashMap;
import java.util.Map;

public class y {
    final String url;
    final Map<String, String> headers;
    final p body;

    private y(a_2 builder) {
        url = builder.url;
        headers = new LinkedHashMap<>(builder.headers);
        body = builder.body;
    }

    /** Stand-in for Request.Builder. */
    public static class a_2 {
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private p body;

        /** url. */
        public a_2 a(String url) {
            if (url == null) {
                throw new NullPointerException("url == null");
            }
            this.url = url;
            return this;
        }

        /** post. */
        public a_2 a(p body) {
            this.body = body;
            return this;
        }

        /** header: sets the header, replacing any earlier value. */
        public a_2 a(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** build. */
        public y a() {
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new y(this);
        }
    }
}
