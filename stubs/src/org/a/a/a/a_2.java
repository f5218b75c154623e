// Stand-in for commons-io's Charsets (ProGuard name org.a.a.a.a_2), as org.a.a.a.b_2 calls it:
// hands on to org.apache.commons.io.Charsets.
package org.a.a.a;

import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;

public class a_2 {
    /** toCharset: the given charset, or the platform default when null. */
    public static Charset a(Charset charset) {
        return Charsets.toCharset(charset);
    }
}
