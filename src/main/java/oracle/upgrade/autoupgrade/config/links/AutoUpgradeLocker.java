package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.lang.Language;

/**
 * Locks the global logs for this run, so that two runs on the same logs cannot overlap. The lock
 * is held until the run ends.
 */
public final class AutoUpgradeLocker extends CLILink {
    private static FileLock lock = null;
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        File lockFile = new File(gear.getGlobalLogsBase(), "autoupgrade.lck");
        try {
            FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            }
            if (lock == null) {
                channel.close();
                throw new ConfigurationError(lang.txt("AUL_LOCKED", gear.getLogsBase()));
            }
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("AUL_LOCKED", gear.getLogsBase()) + " " + e.getMessage());
        }
        nextLink(gear);
    }

    /**
     * Lets another run take the logs.
     */
    public static void release() {
        if (lock != null) {
            try {
                lock.channel().close();
            } catch (IOException e) {
                // the lock goes with the process anyway
            }
            lock = null;
        }
    }
}
