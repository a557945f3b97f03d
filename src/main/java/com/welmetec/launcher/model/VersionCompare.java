/*
 * Compares versions segment by segment after splitting on dots, plus signs and hyphens; missing
 * segments count as zero.
 */
package com.welmetec.launcher.model;

/** Dotted version comparison; non-numeric segments count as zero. */
public final class VersionCompare {
    private VersionCompare() {
    }

    /** Returns negative when {@code left < right}, zero when equal, positive when greater. */
    public static int compare(String left, String right) {
        // A null version splits to no segments, so it compares equal to "0".
        String[] leftParts = left == null ? new String[0] : left.split("[.+-]");
        String[] rightParts = right == null ? new String[0] : right.split("[.+-]");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            // The shorter version is padded with zeros, so "1.2" equals "1.2.0" and "1.10" is
            // greater than "1.9".
            int leftValue = i < leftParts.length ? parseSegment(leftParts[i]) : 0;
            int rightValue = i < rightParts.length ? parseSegment(rightParts[i]) : 0;
            if (leftValue != rightValue) {
                return Integer.compare(leftValue, rightValue);
            }
        }
        return 0;
    }

    private static int parseSegment(String segment) {
        try {
            return Integer.parseInt(segment);
        } catch (NumberFormatException exception) {
            // Text such as "beta" and numbers too large for an int both read as zero, so
            // "1.2-beta" equals "1.2".
            return 0;
        }
    }
}
