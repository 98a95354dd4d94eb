package com.torrotro.xlrelease.repository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetryTitleGenerator {

    /**
     * Matches a parenthesised number only at the end of the title, e.g. "Deploy (3)".
     */
    private static final Pattern CAPTURE_RETRY_COUNT_PATTERN = Pattern.compile("\\(([0-9]+)\\)$");

    /**
     * Increments the retry count at the end of the title, or appends " (2)" if there is none.
     *
     * @param originalTitle the title to derive the next title from
     * @return the new title
     */
    public static String getNextTitle(String originalTitle) {
        Matcher matcher = CAPTURE_RETRY_COUNT_PATTERN.matcher(originalTitle);

        // Integer.parseInt throws NumberFormatException when the digits exceed int range.
        if (matcher.find()) {
            int retryCount = Integer.parseInt(matcher.group(1));
            // "Deploy (3)" becomes "Deploy (4)". Only the trailing group is replaced, because the
            // pattern is anchored to the end.
            return matcher.replaceAll("(" + Integer.toString(retryCount + 1) + ")");
        } else {
            // A title with no count counts as the first try, so the next title gets (2).
            return originalTitle + " (2)";
        }
    }
}
