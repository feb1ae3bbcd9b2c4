package oracle.upgrade.commons.dbinspector.tools;

import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * A check of a database before or after its upgrade. Each check sets, in its constructor, where
 * it runs: its stage, the source versions (minIncVersion inclusive, maxExcVersion exclusive; none
 * for no bound), the target versions (from introducedInRelease on), whether it runs in each PDB
 * (PDBCompatible) and, in a CDB, whether it runs in the root before the PDBs (rootFirst).
 */
public abstract class Check {

    public enum Severity {
        ERROR, WARNING, RECOMMEND, INFO
    }

    /**
     * ALL: any run; AUTOUPGRADE: only a run of this program, where a target home and CDB exist.
     */
    public enum RunScope {
        ALL, AUTOUPGRADE
    }

    protected final ChecksEngine engine;
    protected final ExecuteSql sql;
    protected final UpgLogger logger;
    protected final UpgradeConfig uc;
    protected final Language lang = Language.getInstance();
    protected boolean PDBCompatible = true;
    protected boolean fixable = false;
    protected boolean rootFirst = false;
    protected Version minIncVersion = null;
    protected Version maxExcVersion = null;
    protected Version introducedInRelease = null;
    protected Stage stage = Stage.PRECHECKS;
    protected Severity severity = Severity.WARNING;
    protected RunScope runScope = RunScope.ALL;

    public Check(ChecksEngine engine) {
        this.engine = engine;
        this.sql = engine.getSql();
        this.logger = engine.getLogger();
        this.uc = engine.getUpgradeConfig();
    }

    /**
     * @return SUCCESS, or the '#'-separated values of the failed check (directly, or as the output
     * of the PL/SQL returned)
     */
    public abstract Action checkCode(String oh, String conName) throws Exception;

    /**
     * @param run false to only ask what the fixup is, true to make it
     * @return the fixup, or null when the check has none
     */
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        return null;
    }

    /**
     * @return the check's name as the checklist has it
     */
    public String getName() {
        return getClass().getSimpleName().toUpperCase();
    }

    public boolean isPDBCompatible() {
        return PDBCompatible;
    }

    public boolean isFixable() {
        return fixable;
    }

    public boolean isRootFirst() {
        return rootFirst;
    }

    public Version getMinIncVersion() {
        return minIncVersion;
    }

    public Version getMaxExcVersion() {
        return maxExcVersion;
    }

    public Version getIntroducedInRelease() {
        return introducedInRelease;
    }

    public Stage getStage() {
        return stage;
    }

    public Severity getSeverity() {
        return severity;
    }
}
