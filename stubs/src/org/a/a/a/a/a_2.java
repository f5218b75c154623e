// Stand-in for commons-io's output.ByteArrayOutputStream (ProGuard name org.a.a.a.a.a_2), as
// org.a.a.a.b_2 calls it: hands on to org.apache.commons.io.output.ByteArrayOutputStream.
package org.a.a.a.a;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class a_2 extends ByteArrayOutputStream {
    /** toByteArray. */
    public byte[] a() {
        return toByteArray();
    }
}
