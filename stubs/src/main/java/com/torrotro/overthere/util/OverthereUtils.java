// Replacement for the remote-execution library's helpers (the library is not available).
package com.torrotro.overthere.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OverthereUtils {

    public static void checkState(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        if (!expression) {
            throw new IllegalStateException(String.format(errorMessageTemplate, errorMessageArgs));
        }
    }

    /**
     * Copies the input to the output until the input ends.
     */
    public static void write(InputStream in, OutputStream out) {
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
