// Stand-in for OkHttp 3's Response (ProGuard name b.aa): carries the response body.
package b;

public class aa {
    private final ab body;

    aa(ab body) {
        this.body = body;
    }

    /** body. */
    public ab e() {
        return body;
    }
}
