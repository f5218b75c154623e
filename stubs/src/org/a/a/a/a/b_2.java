// Stand-in for commons-io's output.StringBuilderWriter (ProGuard name org.a.a.a.a.b_2), as
// org.a.a.a.b_2 calls it: hands on to org.apache.commons.io.output.StringBuilderWriter.
package org.a.a.a.a;

import org.apache.commons.io.output.StringBuilderWriter;

public class b_2 extends StringBuilderWriter {
    public b_2(int capacity) {
        super(capacity);
    }
}
