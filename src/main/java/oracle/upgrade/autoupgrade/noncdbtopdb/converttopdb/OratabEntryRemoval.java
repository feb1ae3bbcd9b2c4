package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.Oratab;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Removes the non-CDB's entry of the source home from oratab.
 */
public class OratabEntryRemoval extends AbstractNonCDBToPDB implements DrainStep {

    /**
     * Made here, with the non-CDB's SID, before CreatePluggableDatabase turns the entry into the
     * target CDB's.
     */
    private final Oratab oratab;

    public OratabEntryRemoval(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.oratab = Oratab.removeSourceEntry(upgcfg, upgLogger);
    }

    @Override
    public void action() throws AutoUpgException {
        updateMessageAndDetails(getMessage(), lang.txt("NCDB_ORATAB_REMOVE"));
        upgLogger.info(lang.entxt("NCDB_ORATAB_REMOVE"));
        oratab.executeStep();
    }

    @Override
    public void executeStep() throws AutoUpgException {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("ORATAB_MSG");
    }
}
