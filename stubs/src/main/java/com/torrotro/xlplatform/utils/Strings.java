// Replacement for the platform's string utilities: only what the project calls.
package com.torrotro.xlplatform.utils;

import java.util.List;

public final class Strings {
    private Strings() {
    }

    /** Joins the items with the separator between them. */
    public static String mkString(List<String> items, String separator) {
        return String.join(separator, items);
    }
}
