package oracle.upgrade.commons.dbinspector.orchestration.threads;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Sizes the pool that runs a database's checks: one thread a check, at most two a core, at least
 * one.
 */
public class ChecksCalculator {
    private final int checks;
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ChecksCalculator(int checks, UpgradeConfig uc, UpgLogger logger, SteadyData steadyData) {
        this.checks = checks;
        this.uc = uc;
        this.logger = logger;
    }

    public int calculate() {
        int threads = Math.max(1, Math.min(checks, 2 * Constants.CPU_CORES));
        logger.info(uc.getSID() + ": " + checks + " checks on " + threads + " threads");
        return threads;
    }
}
