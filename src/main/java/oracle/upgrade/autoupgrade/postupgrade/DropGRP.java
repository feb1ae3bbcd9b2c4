/*
 * Post-upgrade step that, when configuration and job context allow, calls Grp.dropGRP on the root
 * container or the SID, and records the outcome. executeStep decides whether the drop runs.
 * dropGRP stores SUCCESS, or FAILURE along with the caught exception. getDetails and getENDetails
 * then report that status in localized and English text. The status starts as PENDING, so the
 * details describe a result only after executeStep has run.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DropGRP implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final int jobId;
    /**
     * Stays PENDING until executeStep sets it. Its enum name is used as a language key in the
     * detail text.
     */
    private PostActions.PostStatus dropGRPStatus = PostActions.PostStatus.PENDING;
    /**
     * Set only on failure. The detail methods read it only when the status is FAILURE, so it is
     * never read while null.
     */
    private Exception dropGRPException;

    public DropGRP(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.jobId = jobId;
    }

    private void dropGRP() throws AutoUpgException {
        try {
            // A CDB is addressed through CDB$ROOT, and a non-CDB through its SID.
            final String conn = upgcfg.isCdb() ? "CDB$ROOT" : upgcfg.getSID();
            Grp grp = new Grp(upgcfg, logger, jobId, false);
            grp.dropGRP(conn);
        } catch (AutoUpgException e) {
            // Status and cause are stored before rethrowing so the detail methods can still report
            // the real exception. The caller receives only the generic ERROR1515 exception.
            dropGRPStatus = PostActions.PostStatus.FAILURE;
            dropGRPException = e;
            logger.error(lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
            throw new AutoUpgException(Constants.ERROR1515);
        }
        // Reached only when grp.dropGRP returns without throwing.
        dropGRPStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("DROPGRP_MSG"));
        // The drop runs only in deploy mode, when configured to drop after upgrade, with
        // restoration enabled, and not again once an earlier run dropped it. Any other case
        // counts as success.
        if (AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY)
                && upgcfg.isDropGRPAfterUpgrade() && upgcfg.isRestoration()
                && !AutoUpgMain.jobsTable.get(jobId).getContext().containsKey(ContextValues.grpDropped.name())) {
            dropGRP();
        } else {
            dropGRPStatus = PostActions.PostStatus.SUCCESS;
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public String getMessage() {
        return lang.txt("DROPGRP_MSG");
    }

    @Override
    public String getDetails() {
        final String exceptionDetails = dropGRPStatus == PostActions.PostStatus.FAILURE ?
            dropGRPException.toString() : lang.txt("NONE");
        return lang.txt("DROPGRP_DETAILS", upgcfg.getDbName(),
                            lang.txt(dropGRPStatus.name()), exceptionDetails);
    }

    @Override
    public String getENDetails() {
        final String exceptionDetails = dropGRPStatus == PostActions.PostStatus.FAILURE ?
            dropGRPException.toString() : lang.entxt("NONE");
        return lang.entxt("DROPGRP_DETAILS", upgcfg.getDbName(),
                             lang.entxt(dropGRPStatus.name()), exceptionDetails);
    }
}
