/*
 * Runtime exception for a failed path lookup. Its message shows the path split into items and
 * joined with slashes, with the failing item in brackets, followed by a separate dump of the
 * nodes.
 */
package com.welririo.client.engine.messages;

public class PathException extends RuntimeException {

    private final String path;

    public PathException(String[] pathItems, int index, String path) {
        super(buildPath(pathItems, index));
        this.path = path;
    }

    @Override
    public String getMessage() {
        // The node dump is appended on every call, after a "Nodes:" header line.
        return super.getMessage() + "\nNodes:\n" + path;
    }

    /**
     * Example: the items {"A","B","C"} with index 1 give "A/[B]/C". An index outside 0 to length-1
     * gives the plain path with no brackets.
     */
    private static String buildPath(String[] pathItems, int index) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < pathItems.length; i++) {
            if (result.length() > 0) {
                result.append("/");
            }

            if (index == i) {
                result.append('[');
                result.append(pathItems[i]);
                result.append(']');
            } else {
                result.append(pathItems[i]);
            }
        }
        return result.toString();
    }
}
