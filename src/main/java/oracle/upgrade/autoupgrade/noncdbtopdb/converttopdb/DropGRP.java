package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;

/**
 * noncdb2pdb: drops the job's guaranteed restore point, when restoration is on, as the database
 * cannot be flashed back once it is a PDB.
 */
public class DropGRP extends AbstractNonCDBToPDB {

    public DropGRP(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void action() throws AutoUpgException {
        if (!upgcfg.isRestoration()) {
            upgLogger.info(lang.entxt("NCDB_DROP_GRP_SKIP", upgcfg.getSID()));
            return;
        }
        Grp grp = new Grp(upgcfg, upgLogger, getNonCDBToPDBProperties().getConvertJob(), false);
        updateMessageAndDetails(lang.txt("DROPGRP_MSG"), lang.txt("NCDB_DROP_GRP", grp.getName()));
        upgLogger.info(lang.entxt("NCDB_DROP_GRP", grp.getName()));
        try {
            grp.dropGRP(upgcfg.getSID());
        } catch (AutoUpgException e) {
            // ORA-38780: the restore point is gone already (drop_grp_after_upgrade, or a run before)
            if (!e.getMessage().contains("ORA-38780")) {
                throw e;
            }
            upgLogger.info(lang.entxt("NCDB_DROP_GRP_GONE", grp.getName()));
        }
    }
}
