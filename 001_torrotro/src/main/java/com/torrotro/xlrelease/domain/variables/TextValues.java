/*
 * A conversion helper shared by the text variables. The class is final with a private constructor,
 * so it offers only its static method.
 */
package com.torrotro.xlrelease.domain.variables;

final class TextValues {

    private TextValues() {
    }

    /** Text stays text and null stays null; any other value is refused. */
    static String toText(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        // Other CharSequences become Strings, so a StringBuilder holding "ab" gives "ab", while an
        // Integer 5 throws.
        if (value instanceof CharSequence) {
            return value.toString();
        }
        throw new IllegalArgumentException(String.format("A %s value cannot be stored in a text variable", value.getClass().getSimpleName()));
    }
}
