package org.a.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class b_2 {
    /**
     * a is the file separator, b the line separator as written by println.
     */
    public static final char a;
    public static final String b;

    /**
     * Reads the stream to its end; the stream is not closed here.
     */
    public static byte[] a(InputStream in) throws IOException {
        org.a.a.a.a.a_2 output = new org.a.a.a.a.a_2();
        a(in, output);
        return output.a();
    }

    public static int a(InputStream in, OutputStream out) throws IOException {
        long count = b(in, out);
        // Copies over Integer.MAX_VALUE units still complete but return -1; use the long variant
        // for the real count.
        if (count > 2147483647L) {
            return -1;
        }
        return (int) count;
    }

    public static long b(InputStream in, OutputStream out) throws IOException {
        return a(in, out, new byte[4096]);
    }

    /**
     * Copies until read returns -1 and returns the total count. Neither stream is closed or
     * flushed.
     */
    public static long a(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        long count = 0;
        while (true) {
            int n = in.read(buffer);
            if (-1 == n) {
                return count;
            }
            out.write(buffer, 0, n);
            count += (long) n;
        }
    }

    public static void a(InputStream input, Writer output) throws IOException {
        // Decodes with the platform default charset.
        a(input, output, Charset.defaultCharset());
    }

    public static void a(InputStream input, Writer output, Charset inputCharset) throws IOException {
        a(new InputStreamReader(input, a_2.a(inputCharset)), output);
    }

    public static int a(Reader input, Writer output) throws IOException {
        long count = b(input, output);
        if (count > 2147483647L) {
            return -1;
        }
        return (int) count;
    }

    public static long b(Reader input, Writer output) throws IOException {
        return a(input, output, new char[4096]);
    }

    public static long a(Reader input, Writer output, char[] buffer) throws IOException {
        long count = 0;
        while (true) {
            int n = input.read(buffer);
            if (-1 == n) {
                return count;
            }
            output.write(buffer, 0, n);
            count += (long) n;
        }
    }

    static {
        a = File.separatorChar;
        org.a.a.a.a.b_2 out = new org.a.a.a.a.b_2(4);
        PrintWriter pout = new PrintWriter(out);
        pout.println();
        b = out.toString();
        pout.close();
    }
}
