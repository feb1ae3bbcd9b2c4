package oracle.upgrade.commons.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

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

    public static String readFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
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
}
