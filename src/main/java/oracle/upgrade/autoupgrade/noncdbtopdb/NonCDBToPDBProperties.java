/*
 * Holds what every conversion task of one job shares: the config, the logger, the stage, the
 * database being converted and its SQL executor, a SQL executor for the target CDB, the XML
 * descriptor path, the started processes and the abort flag. Instances come only from
 * NonCDBBuilder, whose stage setting also picks the directory used both as the SQL work directory
 * and for the descriptor.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Provides access to various properties to various classes.
 */
public class NonCDBToPDBProperties {

    private final int convertJob;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Stage stage;
    private final String targetPdbName;
    private final String tempPath;
    private final String xmlDescFullPath;
    private final Database originalDB;
    private final ExecuteSql originalDBSql;
    private final ExecuteSql targetCDBSql;
    /**
     * Processes started by the tasks, added through addProcess.
     */
    private final List<Process> processList = new ArrayList<>(2);
    /**
     * Set only through setAbortInitiated, which NonCDBToPDB.stopNow calls, and checked before each
     * task runs; no shown code resets it.
     */
    private boolean abortInitiated = false;

    private NonCDBToPDBProperties(NonCDBBuilder nonCDBBuilder) {
        convertJob = nonCDBBuilder.job;
        uc = nonCDBBuilder.uc;
        logger = nonCDBBuilder.logger;
        stage = nonCDBBuilder.stage;
        // Read once at construction, so later changes to the config are not seen here.
        targetPdbName = this.uc.getTargetPdbName();
        // Every deploy option except sameverpdb includes an upgrade.
        final boolean hasUpgrade = uc.getDeployOption() != DeployOption.sameverpdb;
        // use the target database once the upgrade stage has been reached
        final boolean useTarget = hasUpgrade && stage.getVal() >= Stage.DBUPGRADE.getVal();
        // The database handle and its SQL executor follow the same choice, so both point at the
        // source or both point at the target.
        originalDB = useTarget ? Database.useTarget(logger, uc, stage.name()) : Database.useSource(logger, uc, stage.name());
        originalDBSql = useTarget ? ExecuteSql.execFromTarget(logger, uc) : ExecuteSql.execFromSource(logger, uc);
        targetCDBSql = ExecuteSql.execFromTargetCDB(logger, uc);
        // Both executors use the stage directory as their work directory, which is also the
        // directory that holds the XML descriptor.
        originalDBSql.getEnv().setWorkDir(nonCDBBuilder.getXmlDir());
        targetCDBSql.getEnv().setWorkDir(nonCDBBuilder.getXmlDir());
        tempPath = uc.path(Directories.TEMP_DIR.name());
        // The descriptor path is that directory, a file separator, the target PDB name and the XML
        // file type suffix.
        xmlDescFullPath = nonCDBBuilder.getXmlDir() + Constants.FILE_SEP + uc.getTargetPdbName()
                + oracle.upgrade.autoupgrade.utils.schema.Constants.FileType.XML;
    }

    public static class NonCDBBuilder {
        private int job;
        private UpgradeConfig uc;
        private UpgLogger logger;
        private Stage stage;
        /**
         * Default directory, replaced by the stage's directory when stage() is called.
         */
        private Directories xmlDir = Directories.NONCDB_TO_PDB_DIR;

        public NonCDBBuilder() {
            /*empty*/
        }

        public NonCDBBuilder job(final int job) {
            this.job = job;
            return this;
        }

        public NonCDBBuilder uc(final UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public NonCDBBuilder logger(final UpgLogger logger) {
            this.logger = logger;
            return this;
        }


        /**
         * Both stage and uc must be set before build, because the constructor reads the stage
         * value and resolves the directory through uc.
         */
        public NonCDBBuilder stage(Stage stage) {
            this.stage = stage;
            this.xmlDir = stage.getDirectory();
            return this;
        }

        public NonCDBToPDBProperties build() {
            return new NonCDBToPDBProperties(this);
        }

        /**
         * returns the xml dir location to be used.
         */
        private String getXmlDir() {
            // Resolved only at build time, so the order of the builder calls does not matter.
            return uc.path(xmlDir.name());
        }
    }

    public UpgradeConfig getUc() {
        return this.uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public int getConvertJob() {
        return convertJob;
    }

    public Stage getStage() {
        return stage;
    }

    public String getXmlDescFullPath() {
        return xmlDescFullPath;
    }

    public String getTempPath() {
        return tempPath;
    }

    public Database getOriginalDB() {
        return this.originalDB;
    }

    public ExecuteSql getOriginalDBSql() {
        return this.originalDBSql;
    }

    public ExecuteSql getTargetCDBSql() {
        return this.targetCDBSql;
    }

    public List<Process> getProcessList() {
        return processList;
    }

    public void addProcess(Process process) {
        this.processList.add(process);
    }

    public boolean isAbortInitiated() {
        return abortInitiated;
    }

    /**
     * Package-private, so only classes in this package, such as NonCDBToPDB, can raise the abort
     * flag.
     */
    void setAbortInitiated() {
        abortInitiated = true;
    }

    /**
     * When stage was set, this is the same directory used for the descriptor and as the SQL work
     * directory.
     */
    public Directories getBaseDir() {
        return stage.getDirectory();
    }

    public String getTargetPdbName() {
        return targetPdbName;
    }
}
