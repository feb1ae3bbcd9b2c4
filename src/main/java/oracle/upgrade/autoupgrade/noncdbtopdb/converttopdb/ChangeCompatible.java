/*
 * Works on the compatible parameter in the after-upgrade pfile stored under the temp path. The
 * constructor builds a PFileManager on that file and a DbCreateSpFile bound to the original
 * database connection. The private helpers can set compatible to the Version.V122 value for 11-era
 * settings, open the original database with the pfile, and create an spfile from it. action throws
 * IllegalStateException whenever it is called.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.dbupgrade.DbCreateSpFile;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.sql.ExecuteSql;

public class ChangeCompatible extends AbstractNonCDBToPDB {

    private final File afterUpgPFile;
    private final PFileManager manager;
    private final DbCreateSpFile dbCreateSpFile;
    /**
     * Parameter name used for every add, update and lookup on the pfile.
     */
    private final String COMPATIBLE = "compatible";

    public ChangeCompatible(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        ExecuteSql executeSql = getExecuteSql(false);
        CheckForErrors checkForErrors = new CheckForErrors(upgcfg.getTargetHome(), upgcfg.getSID(), upgLogger,
                upgcfg.getDbName(), ManageStatus.getInstance(), nonCDBToPDBProperties.getStage().name());
        // The file path is the temp path joined with the AFTER_UPGRADE file name derived from the
        // SID.
        String pfileName = PFileScope.AFTER_UPGRADE.getFileName(upgcfg.getSID());
        this.afterUpgPFile = Paths
                .get(nonCDBToPDBProperties.getTempPath(), pfileName)
                .toFile();
        this.manager = PFileManager.newInstanceWithoutInstanceName(this.afterUpgPFile, upgLogger);
        // Spfile creation uses the original database's SQL connection, getExecuteSql(false), and
        // the same error checker built above.
        this.dbCreateSpFile = new DbCreateSpFile(upgcfg, upgLogger, executeSql, checkForErrors,
                new ArrayBlockingQueue<>(2048));
    }

    @Override
    public void action() throws AutoUpgException {
        throw new IllegalStateException();
    }

    private void changeCompatValueInPFile() throws AutoUpgException {
        String targetCompatible = Version.V122.val();
        try {
            // getCompatValue re-reads the pfile on each call, so one pass can read it up to three
            // times.
            if (getCompatValue().equals("N/A") && upgcfg.getSourceVersion().startsWith("11")) {
                upgLogger.info(lang.entxt("ADD_COMPAT_VALUE", targetCompatible));
                manager.addParameterToPFile(COMPATIBLE, targetCompatible);
            } else if (getCompatValue().startsWith("11")) {
                upgLogger.info(lang.entxt("UPDATE_COMPAT_VALUE", targetCompatible));
                manager.updateParameterValue(COMPATIBLE, targetCompatible);
            } else {
                upgLogger.info(lang.entxt("COMPAT_VALUE", getCompatValue()));
            }
        } catch (Exception e) {
            upgLogger.info(Constants.ERROR3000, e);
            throw new AutoUpgException(Constants.ERROR3000 + e.toString());
        }
    }

    private String getCompatValue() throws IOException {
        // Keeps only entries that equal "compatible" after trimming and lower-casing. The joined
        // string is empty only when no such entry exists, and then "N/A" is returned.
        String compatible_value = manager.getAllParameters()
                .stream()
                .filter(compat -> compat.toLowerCase().trim().equals("compatible"))
                .collect(Collectors.joining());
        if (compatible_value.isEmpty()) {
            upgLogger.info(lang.entxt("COMPAT_VALUE_NOT_SET"));
            return "N/A";
        } else {
            compatible_value = manager.getParameter(COMPATIBLE);
            upgLogger.info(lang.entxt("COMPAT_VALUE", compatible_value));
            return compatible_value;
        }
    }

    private void startDBWithPfile() {
        // Opens the original database normally, using the after-upgrade pfile path.
        getDatabase().dbOpenNormal(this.afterUpgPFile.getPath());
    }

    private void createSpfileFromPfile() throws AutoUpgException {
        dbCreateSpFile.fromPfile(PFileScope.AFTER_UPGRADE);
    }
}
