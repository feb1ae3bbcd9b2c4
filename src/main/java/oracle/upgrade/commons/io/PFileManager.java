/*
 * Keeps one parameter file on disk and reads it anew on every call, so it holds no state beyond
 * its path and logger. create writes the given lines with the *. prefix. setParameter and
 * removeParameter rewrite the whole file under a lock on the class, so managers in one JVM never
 * interleave a read with a write. Lines are matched by name case-insensitively, with or without
 * the *. prefix.
 */
package oracle.upgrade.commons.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Reads and changes one parameter file, whose lines are name=value, written for every instance
 * (*.name=value).
 */
public final class PFileManager {
    private final Path pfile;
    private final UpgLogger logger;

    private PFileManager(Path pfile, UpgLogger logger) {
        this.pfile = pfile;
        this.logger = logger;
    }

    public static PFileManager newInstanceWithoutInstanceName(Path pfile, UpgLogger logger) {
        return new PFileManager(pfile, logger);
    }

    public static PFileManager newInstanceWithoutInstanceName(File pfile, UpgLogger logger) {
        return new PFileManager(pfile.toPath(), logger);
    }

    /**
     * Writes the file anew with these parameters.
     *
     * @param parameters name=value lines
     */
    public void create(List<String> parameters) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String p : parameters) {
            // For example, "processes=300" is written as "*.processes=300".
            lines.add("*." + p);
        }
        // Missing parent folders are created first, because Files.write does not create them.
        Files.createDirectories(pfile.getParent());
        Files.write(pfile, lines, StandardCharsets.UTF_8);
        logger.info("Wrote " + pfile + " with " + lines.size() + " parameters");
    }

    /**
     * @return the parameter's value, or null when the file does not set it
     */
    public String getParameter(String name) throws IOException {
        for (String line : Files.readAllLines(pfile, StandardCharsets.UTF_8)) {
            Matcher m = pattern(name).matcher(line);
            if (m.find()) {
                // m.end() lies past the equals sign and its spaces, so "*.db_name = 'orcl'" gives
                // orcl: the rest is trimmed and one pair of enclosing single quotes is dropped.
                return line.substring(m.end()).trim().replaceAll("^'(.*)'$", "$1");
            }
        }
        return null;
    }

    /**
     * Sets the parameter, in place of its line or at the end.
     */
    public void setParameter(String name, String value) throws IOException {
        synchronized (PFileManager.class) {
            List<String> lines = new ArrayList<>(Files.readAllLines(pfile, StandardCharsets.UTF_8));
            // Every line that sets the name is dropped, duplicates included, and one new line is
            // appended, so the parameter moves to the end of the file.
            lines.removeIf(line -> pattern(name).matcher(line).find());
            lines.add("*." + name + "=" + value);
            Files.write(pfile, lines, StandardCharsets.UTF_8);
        }
        logger.info("Set " + name + "=" + value + " in " + pfile);
    }

    public void addParameterToPFile(String name, String value) throws IOException {
        setParameter(name, value);
    }

    public void updateParameterValue(String name, String value) throws IOException {
        setParameter(name, value);
    }

    /**
     * Removes the parameter's line, when the file sets it.
     */
    public void removeParameter(String name) throws IOException {
        synchronized (PFileManager.class) {
            List<String> lines = new ArrayList<>(Files.readAllLines(pfile, StandardCharsets.UTF_8));
            // The file is rewritten only when some line matched.
            if (lines.removeIf(line -> pattern(name).matcher(line).find())) {
                Files.write(pfile, lines, StandardCharsets.UTF_8);
                logger.info("Removed " + name + " from " + pfile);
            }
        }
    }

    /**
     * @return the names of the parameters the file sets
     */
    public List<String> getAllParameters() {
        List<String> names = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(pfile, StandardCharsets.UTF_8)) {
                if (line.contains("=")) {
                    // The name is the text before the first equals sign, trimmed and stripped of a
                    // leading *.; lines without = are skipped, and a failed read is logged and
                    // gives an empty list.
                    names.add(line.substring(0, line.indexOf('=')).trim().replaceFirst("^\\*\\.", ""));
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return names;
    }

    private static Pattern pattern(String name) {
        // Pattern.quote keeps dots in the name literal, and the required \s*= after it means
        // "processes" does not match a "processes_max=" line.
        return Pattern.compile("^\\s*(\\*\\.)?" + Pattern.quote(name) + "\\s*=\\s*", Pattern.CASE_INSENSITIVE);
    }
}
