/*
 * Collects file paths under one folder for a new UpgLogger: its own appenders, the parent's local
 * and incident files to share, and the debug flag; create() hands these lists to the logger.
 */
package oracle.upgrade.commons.logger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an UpgLogger writing under one folder, created when missing.
 */
public class UpgLoggerBuilder {
    private final String dir;
    private final List<Path> ownFiles = new ArrayList<>();
    private final List<Path> localFiles = new ArrayList<>();
    private final List<Path> incidentFiles = new ArrayList<>();
    private boolean debug = false;

    public UpgLoggerBuilder(String dir) {
        this.dir = dir;
        // The folder is made here so that the first write finds it; a mkdirs failure is ignored
        // and only shows later as write errors on standard error.
        new File(dir).mkdirs();
    }

    public UpgLoggerBuilder newAppender(String fileName) {
        ownFiles.add(Paths.get(dir, fileName));
        return this;
    }

    /**
     * Warnings and errors also go to this file.
     */
    public UpgLoggerBuilder newIncidentAppender(String fileName) {
        incidentFiles.add(Paths.get(dir, fileName));
        return this;
    }

    public UpgLoggerBuilder shareLocalLoggers(UpgLogger parent) {
        // The parent's own and local files become this logger's local files, so they keep getting
        // lines after stopStageLogger.
        localFiles.addAll(parent.getLocalFiles());
        return this;
    }

    public UpgLoggerBuilder shareIncidentLoggers(UpgLogger parent) {
        incidentFiles.addAll(parent.getIncidentFiles());
        return this;
    }

    public UpgLoggerBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public UpgLogger create() {
        return new UpgLogger(ownFiles, localFiles, incidentFiles, debug);
    }
}
