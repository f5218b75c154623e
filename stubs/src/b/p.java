// Stand-in for OkHttp 3's FormBody (ProGuard name b.p) and its Builder (p.a_2): name/value pairs
// sent as application/x-www-form-urlencoded in UTF-8.
package b;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class p {
    static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final String encoded;

    private p(String encoded) {
        this.encoded = encoded;
    }

    byte[] bytes() {
        return encoded.getBytes(StandardCharsets.UTF_8);
    }

    /** Stand-in for FormBody.Builder. */
    public static class a_2 {
        private final StringBuilder encoded = new StringBuilder();

        /** add. */
        public a_2 a(String name, String value) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(encode(name)).append('=').append(encode(value));
            return this;
        }

        /** build. */
        public p a() {
            return new p(encoded.toString());
        }

        private static String encode(String s) {
            try {
                return URLEncoder.encode(s == null ? "" : s, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
