/*
 * Appends each timestamped line to a set of files chosen on every call: the shared local files
 * always, its own files until stopStageLogger is called, and the incident files for WARNING and
 * ERROR. Each write opens, appends to and closes the file, so no handle stays open. A stage logger
 * built with a parent's files therefore copies its lines into the job's logs as well.
 */
package oracle.upgrade.commons.logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes log lines to its own files, to the files it shares with a parent logger (local loggers)
 * and, for warnings and errors, to the parent's incident files. Built by UpgLoggerBuilder.
 */
public class UpgLogger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private final List<Path> ownFiles;
    private final List<Path> localFiles;
    private final List<Path> incidentFiles;
    private final boolean debug;
    /**
     * Once set to true it stays true, because no method resets it.
     */
    private boolean stopped = false;

    UpgLogger(List<Path> ownFiles, List<Path> localFiles, List<Path> incidentFiles, boolean debug) {
        this.ownFiles = ownFiles;
        this.localFiles = localFiles;
        this.incidentFiles = incidentFiles;
        this.debug = debug;
    }

    /**
     * Own files come first and shared ones after, and a child built from this logger takes all of
     * them as its local files.
     */
    List<Path> getLocalFiles() {
        List<Path> all = new ArrayList<>(ownFiles);
        all.addAll(localFiles);
        return all;
    }

    List<Path> getIncidentFiles() {
        return incidentFiles;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Closes the logger's own files: later lines go to the shared files only.
     */
    public void stopStageLogger() {
        stopped = true;
    }

    public void debug(String msg) {
        if (debug) {
            write("DEBUG", msg, null);
        }
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String msg, Throwable t) {
        write("INFO", msg, t);
    }

    /**
     * The two-text forms take the English text, which the log keeps, and the user's text.
     */
    public void info(String msgEn, String msgLoc) {
        // msgLoc is never written by the two-text forms; only the English text reaches the files.
        write("INFO", msgEn, null);
    }

    public void warn(String msg) {
        write("WARNING", msg, null);
    }

    public void warn(String msg, Throwable t) {
        write("WARNING", msg, t);
    }

    public void warn(String msgEn, String msgLoc) {
        write("WARNING", msgEn, null);
    }

    public void warn(String msgEn, Throwable t, String msgLoc) {
        write("WARNING", msgEn, t);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    public void error(String msgEn, String msgLoc) {
        write("ERROR", msgEn, null);
    }

    public void error(String msgEn, Throwable t, String msgLoc) {
        write("ERROR", msgEn, t);
    }

    /**
     * synchronized keeps the lines of two threads on one logger from interleaving, but two loggers
     * sharing a file do not lock against each other.
     */
    private synchronized void write(String level, String msg, Throwable t) {
        StringBuilder line = new StringBuilder(LocalDateTime.now().format(TIME))
                .append(' ').append(level).append(' ').append(msg).append(System.lineSeparator());
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            // The stack trace follows the message line, without timestamp or level.
            line.append(sw);
        }
        List<Path> targets = new ArrayList<>(localFiles);
        if (!stopped) {
            targets.addAll(ownFiles);
        }
        // For example, error("x") goes to the local, own and incident files, while info("x") goes
        // only to the first two.
        if (!level.equals("INFO") && !level.equals("DEBUG")) {
            targets.addAll(incidentFiles);
        }
        for (Path p : targets) {
            try {
                // CREATE and APPEND make a missing file on the first line and keep the earlier
                // lines.
                Files.write(p, line.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // A failed file is reported on standard error, and the remaining targets are still
                // written.
                System.err.println(p + ": " + e.getMessage());
            }
        }
    }
}
