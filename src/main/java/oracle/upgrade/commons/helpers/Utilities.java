package oracle.upgrade.commons.helpers;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Helpers shared by every part of the program.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * Writes the version with n dots, cutting it or padding it with zeros: ("19.3", 4) gives
     * 19.3.0.0.0 and ("12.2.0.1.0", 0) gives 12.
     */
    public static String convert_version_to_n_dots(String version, int points) {
        List<String> parts = new ArrayList<>(Arrays.asList(version.trim().split("\\.")));
        while (parts.size() < points + 1) {
            parts.add("0");
        }
        return String.join(".", parts.subList(0, points + 1));
    }

    /**
     * Compares two versions part by part, numerically, the shorter padded with zeros.
     *
     * @return negative, zero or positive as v1 is lower, equal or higher
     */
    public static int cmpVersions(String v1, String v2) {
        String[] a = v1.trim().split("\\.");
        String[] b = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0;
            long y = i < b.length ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    public static int cmpVersions(String v1, Version v2) {
        return cmpVersions(v1, v2.val());
    }

    /**
     * Compares only the first points + 1 parts of both versions.
     */
    public static int cmpVersions(String v1, Version v2, int points) {
        return cmpVersions(convert_version_to_n_dots(v1, points), v2.toDotVal(points));
    }

    /**
     * @param notDefined the value that stands for a folder not given
     * @param create     whether a missing folder is created
     * @return whether the folder exists (or was created)
     */
    public static boolean validateDirectory(String dir, String notDefined, UpgLogger logger, boolean create) {
        if (dir == null || dir.equals(notDefined)) {
            return false;
        }
        File file = new File(dir);
        if (file.isDirectory() || (create && file.mkdirs())) {
            return true;
        }
        logger.info(Language.getInstance().entxt("DIRECTORY_NOT_FOUND", dir));
        return false;
    }

    /**
     * @throws UpgException when the file cannot be read
     */
    public static String readFile(String path) throws UpgException {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UpgException(Language.getInstance().entxt("FILE_NOT_READABLE", path) + ": " + e);
        }
    }

    /**
     * @return the SHA-256 of the file's content, in hex, or N/A when it cannot be read
     */
    public static String configFileChecksum(String path) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(path)));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "N/A";
        }
    }

    /**
     * @return how many times the character occurs in the text
     */
    public static int occurs(String text, char c) {
        return (int) text.chars().filter(ch -> ch == c).count();
    }

    public static List<String> readFileToAry(String path) {
        try {
            return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * @return a factory of daemon threads named prefix-1, prefix-2, ...
     */
    public static ThreadFactory threadPoolFactory(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * Makes a logger per container of the job for a stage, each writing to
     * stage_container.log (lower case) in the stage's folder of the job and sharing the job
     * logger's files.
     *
     * @param logsBase the stage's folder of the job
     */
    public static Map<String, UpgLogger> createTmpLoggers(String stageName, UpgradeConfig uc, String logsBase,
                                                          UpgLogger logger, Stage stage) {
        List<String> containers = new ArrayList<>();
        if (uc.isCdb()) {
            containers.add("CDB$ROOT");
        }
        containers.addAll(uc.getPdbNamesList());
        if (containers.isEmpty()) {
            containers.add(uc.getSID());
        }
        Map<String, UpgLogger> loggers = new HashMap<>();
        for (String con : containers) {
            loggers.put(con, new UpgLoggerBuilder(logsBase)
                    .newAppender((stageName + "_" + con).toLowerCase().replace("$", "_") + ".log")
                    .shareLocalLoggers(logger).shareIncidentLoggers(logger).debug(logger.isDebug()).create());
        }
        logger.info(stage + " loggers in " + logsBase + " for " + containers);
        return loggers;
    }

    /**
     * Stops and forgets the stage's loggers.
     */
    public static void cleanUpTempLoggers(Map<String, UpgLogger> loggers) {
        loggers.values().forEach(UpgLogger::stopStageLogger);
        loggers.clear();
    }

    /**
     * @param path a folder, or a disk group path (+NAME or +NAME/...)
     * @return the bytes usable at the path: of its disk group, as the database reports it, or of
     * the file system of its nearest existing folder (the database creates the rest)
     * @throws IOException when the disk group or the file system cannot be read
     */
    public static long getUsableSpace(String dbName, String path, ExecuteSql sql,
                                      UpgLogger logger) throws IOException {
        if (path == null || path.trim().isEmpty()) {
            throw new IOException("No destination given for " + dbName);
        }
        String dest = path.trim();
        if (dest.startsWith("+")) {
            String group = dest.substring(1).split("/", 2)[0];
            try {
                for (String row : sql.quickSQL(null, "SELECT name||'#'||usable_file_mb FROM sys.v$asm_diskgroup;")) {
                    String[] cols = row.split("#", -1);
                    if (cols.length > 1 && cols[0].trim().equalsIgnoreCase(group)) {
                        // USABLE_FILE_MB is negative when the group cannot keep its redundancy
                        long bytes = Math.max(0, Long.parseLong(cols[1].trim()))
                                * Constants.c_mb;
                        logger.info("Usable space of " + dest + " for " + dbName + ": " + bytes + " bytes");
                        return bytes;
                    }
                }
            } catch (SQLException | NumberFormatException e) {
                throw new IOException("Cannot read disk group " + group + " for " + dbName + ": " + e.getMessage(), e);
            }
            throw new IOException("Disk group " + group + " not found for " + dbName);
        }
        Path folder = Paths.get(dest).toAbsolutePath();
        while (folder != null && !Files.exists(folder)) {
            folder = folder.getParent();
        }
        if (folder == null) {
            throw new IOException("No folder of " + dest + " exists for " + dbName);
        }
        long bytes = Files.getFileStore(folder).getUsableSpace();
        logger.info("Usable space of " + dest + " (" + folder + ") for " + dbName + ": " + bytes + " bytes");
        return bytes;
    }

    /**
     * @return the time now, in UTC, as progress.json tells it
     */
    public static String getUtcDate() {
        return ZonedDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneOffset.UTC));
    }

    /**
     * @return the class's simple name, as jobs and tasks are named by it
     */
    public static String getClassName(Class<?> c) {
        return c.getSimpleName();
    }

    /**
     * Writes the lines to the file, replacing what it held.
     * @throws UpgException when the file cannot be written
     */
    public static void writeAryToFile(List<String> lines, String path)
            throws UpgException {
        try {
            Files.write(Paths.get(path), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UpgException(e.toString());
        }
    }

    /**
     * @return the exception and its stack, as the log shows them
     */
    public static String formatTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
