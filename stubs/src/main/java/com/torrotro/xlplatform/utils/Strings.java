// Replacement for the platform's string helpers (the platform library is not available).
package com.torrotro.xlplatform.utils;

import java.util.Collection;

public final class Strings {

    private Strings() {
    }

    public static String mkString(Collection<String> parts, String separator) {
        return String.join(separator, parts);
    }
}
