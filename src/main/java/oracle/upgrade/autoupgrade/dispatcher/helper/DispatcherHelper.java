/*
 * Holds the database, config and logger that drain and restore helpers read. They are set through
 * DispatcherHelperBuilder and fixed once built.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * What a drain or restore helper works with: the job's database, config and logger (the builder
 * also takes the job id and stage its callers name).
 */
public final class DispatcherHelper {
    private final Database db;
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    /**
     * Only db, uc and logger are copied from the builder; a value never set on the builder stays
     * null.
     */
    private DispatcherHelper(DispatcherHelperBuilder builder) {
        this.db = builder.db;
        this.uc = builder.uc;
        this.logger = builder.logger;
    }

    public Database getDb() {
        return db;
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    /**
     * Each setter returns the builder itself, so the calls can be chained before build, and one
     * builder can build more than one helper.
     */
    public static final class DispatcherHelperBuilder {
        private Database db;
        private UpgradeConfig uc;
        private UpgLogger logger;
        private int job;
        private String stage;

        public DispatcherHelperBuilder db(Database db) {
            this.db = db;
            return this;
        }

        public DispatcherHelperBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public DispatcherHelperBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public DispatcherHelperBuilder job(int job) {
            this.job = job;
            return this;
        }

        public DispatcherHelperBuilder stage(String stage) {
            this.stage = stage;
            return this;
        }

        /**
         * Builds from the builder's current values without checking that any was set.
         */
        public DispatcherHelper build() {
            return new DispatcherHelper(this);
        }
    }
}
