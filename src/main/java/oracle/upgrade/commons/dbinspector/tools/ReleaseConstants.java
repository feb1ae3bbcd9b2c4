/*
 * Derives release-dependent upgrade settings from one target version string and exposes them by
 * name. The constructor pads the version to five dot-separated parts and keeps each part as a
 * field. It then builds truncated forms of the version and picks per-release values from switch
 * tables keyed on the major number. The assignments must run in their fixed order because later
 * helpers read fields set by earlier ones. getReleaseConstants copies the finished values into a
 * map.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.helpers.Utilities;

public class ReleaseConstants {

    private final String C_ORACLE_HIGH_VERSION_4_DOTS;
    private final String C_ORACLE_HIGH_VERSION_3_DOTS;
    private final String C_ORACLE_HIGH_VERSION_2_DOTS;
    private final String C_ORACLE_HIGH_VERSION_1_DOT;
    private final String C_ORACLE_HIGH_VERSION_0_DOTS;
    private final String C_ORACLE_HIGH_VERSIONFULL;
    private final String C_ORACLE_HIGH_MAJ;
    private final String C_ORACLE_HIGH_RU;
    private final String C_ORACLE_HIGH_RUR;
    private final String C_ORACLE_HIGH_INC;
    private final String C_ORACLE_HIGH_NEXT;

    private final String C_APEX_VERSION_4_DOTS;

    private final String C_LTZ_CONTENT_VER;
    private final String C_UPGRADABLE_VERSIONS;

    private final String C_DEFAULT_PROCESSES;
    private final String C_MINIMUM_COMPATIBLE;
    private final String C_MAXIMUM_COMPATIBLE;
    private final String C_MIN_OPEN_CURSORS;

    public ReleaseConstants(String targetVersion) {

        String[] C_ORACLE_HIGH_VERSION = this.calculateOracleHighVersionFullArray(targetVersion);

        C_ORACLE_HIGH_MAJ = C_ORACLE_HIGH_VERSION[0];
        C_ORACLE_HIGH_RU = C_ORACLE_HIGH_VERSION[1];
        C_ORACLE_HIGH_RUR = C_ORACLE_HIGH_VERSION[2];
        C_ORACLE_HIGH_INC = C_ORACLE_HIGH_VERSION[3];
        C_ORACLE_HIGH_NEXT = C_ORACLE_HIGH_VERSION[4];

        C_ORACLE_HIGH_VERSIONFULL = C_ORACLE_HIGH_MAJ + "." + C_ORACLE_HIGH_RU + "." + C_ORACLE_HIGH_RUR + "."
                + C_ORACLE_HIGH_INC + "." + C_ORACLE_HIGH_NEXT;

        // Must follow the five part assignments above: the helper reads them, and a final field
        // not yet assigned is still null there, which would make Integer.parseInt throw.
        C_ORACLE_HIGH_VERSION_4_DOTS = this.calculateOracleHighVersion4();

        C_ORACLE_HIGH_VERSION_3_DOTS = C_ORACLE_HIGH_VERSION_4_DOTS.substring(0,
                C_ORACLE_HIGH_VERSION_4_DOTS.lastIndexOf("."));

        C_ORACLE_HIGH_VERSION_2_DOTS = C_ORACLE_HIGH_VERSION_3_DOTS.substring(0,
                C_ORACLE_HIGH_VERSION_3_DOTS.lastIndexOf("."));

        C_ORACLE_HIGH_VERSION_1_DOT = C_ORACLE_HIGH_VERSION_2_DOTS.substring(0,
                C_ORACLE_HIGH_VERSION_2_DOTS.lastIndexOf("."));

        C_ORACLE_HIGH_VERSION_0_DOTS = C_ORACLE_HIGH_VERSION_1_DOT.substring(0,
                C_ORACLE_HIGH_VERSION_1_DOT.lastIndexOf("."));

        // The lookups below switch on the 0-dot form, so they must run after it is set; switching
        // on a null string would throw NullPointerException.
        C_APEX_VERSION_4_DOTS = this.calculateAPEX();

        C_LTZ_CONTENT_VER = this.calculateLTZ();

        C_UPGRADABLE_VERSIONS = calculateUpgradeVersions();

        C_DEFAULT_PROCESSES = calculateDefaultProcesses();

        C_MINIMUM_COMPATIBLE = calculateMinimumCompatible();

        C_MAXIMUM_COMPATIBLE = calculateMaximumCompatible();

        C_MIN_OPEN_CURSORS = calculateMinOpenCursors();

    }

    /**
     * Builds a new HashMap on each call, keyed by the field names, so callers can change the map
     * without touching this object. For a release missing from the switch tables the values are
     * empty strings, not null.
     */
    public Map<String, String> getReleaseConstants() {
        Map<String, String> releaseConstants = new HashMap<>();

        releaseConstants.put("C_ORACLE_HIGH_VERSIONFULL", C_ORACLE_HIGH_VERSIONFULL);
        releaseConstants.put("C_ORACLE_HIGH_MAJ", C_ORACLE_HIGH_MAJ);
        releaseConstants.put("C_ORACLE_HIGH_RU", C_ORACLE_HIGH_RU);
        releaseConstants.put("C_ORACLE_HIGH_RUR", C_ORACLE_HIGH_RUR);
        releaseConstants.put("C_ORACLE_HIGH_INC", C_ORACLE_HIGH_INC);
        releaseConstants.put("C_ORACLE_HIGH_NEXT", C_ORACLE_HIGH_NEXT);

        releaseConstants.put("C_ORACLE_HIGH_VERSION_4_DOTS", C_ORACLE_HIGH_VERSION_4_DOTS);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_3_DOTS", C_ORACLE_HIGH_VERSION_3_DOTS);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_2_DOTS", C_ORACLE_HIGH_VERSION_2_DOTS);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_1_DOT", C_ORACLE_HIGH_VERSION_1_DOT);
        releaseConstants.put("C_ORACLE_HIGH_VERSION_0_DOTS", C_ORACLE_HIGH_VERSION_0_DOTS);
        releaseConstants.put("C_APEX_VERSION_4_DOTS", C_APEX_VERSION_4_DOTS);
        releaseConstants.put("C_LTZ_CONTENT_VER", C_LTZ_CONTENT_VER);
        releaseConstants.put("C_UPGRADABLE_VERSIONS", C_UPGRADABLE_VERSIONS);

        releaseConstants.put("C_DEFAULT_PROCESSES", C_DEFAULT_PROCESSES);
        releaseConstants.put("C_MINIMUM_COMPATIBLE", C_MINIMUM_COMPATIBLE);
        releaseConstants.put("C_MAXIMUM_COMPATIBLE", C_MAXIMUM_COMPATIBLE);

        releaseConstants.put("C_MIN_OPEN_CURSORS", C_MIN_OPEN_CURSORS);

        return releaseConstants;
    }

    /**
     * Appends ".0" once per missing dot until there are four, then splits on literal dots (the
     * escape is needed because a bare dot in a regex matches any character). For "19" no dot is
     * counted, so it becomes "19.0.0.0.0" and splits into five parts.
     */
    private String[] calculateOracleHighVersionFullArray(String targetVersion) {

        int occurs = Utilities.occurs(targetVersion, '.');
        for (int i = occurs; i < 4; i++) {
            targetVersion += ".0";
        }
        return targetVersion.split("\\.");
    }

    /**
     * For major 18 and above every part after the major is zeroed, so "19.3.0.0.0" becomes
     * "19.0.0.0.0"; earlier majors keep four parts and zero the fifth. A non-numeric major makes
     * parseInt throw NumberFormatException, so construction fails.
     */
    private String calculateOracleHighVersion4() {

        // Starting with 18 only the major version is kept, the rest is zeroed
        if (Integer.parseInt(C_ORACLE_HIGH_MAJ) >= 18) {
            return C_ORACLE_HIGH_MAJ + ".0.0.0.0";
        }

        // Pre-18 versions
        return C_ORACLE_HIGH_MAJ + "." + C_ORACLE_HIGH_RU + "." + C_ORACLE_HIGH_RUR + "." + C_ORACLE_HIGH_INC
                + ".0";

    }

    /**
     * Only majors 12, 18, 19, 20 and 21 have entries; any other major yields an empty string. The
     * LTZ, upgrade-list and compatible lookups below follow the same rule.
     */
    private String calculateAPEX() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12":
                return "5.0.4.00.12";
            case "18":
                return "5.1.3.00.05";
            case "19":
                return "18.2.0.00.12";
            case "20":
                return "18.2.0.00.12";
            case "21":
                return "19.2.0.00.18";
            default:
                return "";
        }
    }

    private String calculateLTZ() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12":
                return "26";
            case "18":
                return "31";
            case "19":
                return "32";
            case "20":
                return "33";
            case "21":
                return "34";
            default:
                return "";
        }
    }

    /**
     * One comma-separated string whose entries mix four-part versions with bare majors such as
     * "18", so consumers must accept both forms.
     */
    private String calculateUpgradeVersions() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12":
                return "11.2.0.3,11.2.0.4,12.1.0.1,12.1.0.2";
            case "18":
                return "11.2.0.3,11.2.0.4,12.1.0.1,12.1.0.2,12.2.0.1";
            case "19":
                return "11.2.0.4,12.1.0.2,12.2.0.1,18";
            case "20":
                return "12.2.0.1,18,19";
            case "21":
                return "12.2.0.1,18,19,20";
            default:
                return "";
        }
    }

    /**
     * Fixed for every release; the target version is not consulted.
     */
    private String calculateDefaultProcesses() {
        return "300";
    }

    /**
     * The three-part minimum rises from "11.2.0" to "12.2.0" at major 20.
     */
    private String calculateMinimumCompatible() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12":
                return "11.2.0";
            case "18":
                return "11.2.0";
            case "19":
                return "11.2.0";
            case "20":
                return "12.2.0";
            case "21":
                return "12.2.0";
            default:
                return "";
        }
    }

    /**
     * Each major maps to itself with ".1.0" appended, except 12, which maps to "12.2.0".
     */
    private String calculateMaximumCompatible() {
        switch (C_ORACLE_HIGH_VERSION_0_DOTS) {
            case "12":
                return "12.2.0";
            case "18":
                return "18.1.0";
            case "19":
                return "19.1.0";
            case "20":
                return "20.1.0";
            case "21":
                return "21.1.0";
            default:
                return "";
        }
    }

    /**
     * Like the default process count, this value is the same for every target version.
     */
    private String calculateMinOpenCursors() {
        return "150";
    }
}
