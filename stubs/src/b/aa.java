// Stand-in for OkHttp 3's Response (ProGuard name b.aa): carries the response body and status.
package b;

public class aa {
    private final ab body;
    private final int code;

    aa(ab body, int code) {
        this.body = body;
        this.code = code;
    }

    /** isSuccessful: a 2xx status. */
    public boolean d() {
        return code >= 200 && code < 300;
    }

    /** body. */
    public ab e() {
        return body;
    }
}
