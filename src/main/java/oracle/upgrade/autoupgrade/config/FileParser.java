/*
 * Reads a whole file into memory once, then answers key lookups by scanning its lines for "key =
 * value" with a regular expression. The first matching line wins; its value is the text after '='
 * up to any '#', trimmed, and a missing key gives null. The two-argument lookup joins prefix and
 * name with a dot, so prefix "db1" and name "sid" look up "db1.sid".
 */
package oracle.upgrade.autoupgrade.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Simple parser class to extract key=value properties from files.
 */
public final class FileParser {
    private final List<String> lines;

    /**
     * Main private constructor
     */
    private FileParser(final String fileName) throws IOException {
        // Try-with-resources closes the line stream; an IOException from reading reaches the
        // caller of newInstance.
        try (Stream<String> fileLines = Files.lines(Paths.get(fileName))) {
            this.lines = fileLines.collect(Collectors.toList());
        }
    }

    public static FileParser newInstance(final String fileName) throws IOException {
        return new FileParser(fileName);
    }

    public String getPropertyValue(final String prefix, final String proName) {
        return getValueForKey(prefix + "." + proName);
    }

    public String getPropertyValue(final String proName) {
        return getValueForKey(proName);
    }

    private String getValueForKey(final String fullPropertyKey) {
        // value after '=' up to an optional '#' comment
        final Pattern pattern = Pattern.compile("^\\s*" + fullPropertyKey + "\\s*=\\s*([^#]*)");

        for (String line : this.lines) {
            final Matcher m = pattern.matcher(line);
            if (m.find()) {
                // The trim drops spaces before a trailing comment, so "sid = db1   # main" gives
                // "db1".
                return m.group(1).trim();
            }
        }
        // Null, not an empty string, signals that no line held the key.
        return null;
    }

    public List<String> getLines() {
        // Returns the list read at construction, so callers see the same lines the lookups scan.
        return this.lines;
    }
}
