/*
 * Builds the path dbs/orapw<SID> under both the source and the target home. When the source file
 * is absent it logs at info and returns early; otherwise it makes the target's dbs folder if
 * needed and copies the file. An IOException is logged and rethrown as an AutoUpgException holding
 * ERROR1511, a # and the exception's message.
 */
package oracle.upgrade.autoupgrade.drain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Drain step that copies the password file, dbs/orapw&lt;SID&gt;, from the source home to the
 * target home; a source home without one is logged and skipped.
 */
public class PasswordFileCopy implements DrainStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    PasswordFileCopy(UpgradeConfig uc, UpgLogger drainLogger) {
        this.uc = uc;
        this.logger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // For SID ORCL the file is orapwORCL, so a source home of /u01/19 gives
        // /u01/19/dbs/orapwORCL.
        String fileName = "orapw" + uc.getSID();
        Path source = Paths.get(uc.getSourceHome(), "dbs", fileName);
        Path target = Paths.get(uc.getTargetHome(), "dbs", fileName);
        if (!Files.exists(source)) {
            logger.info(lang.entxt("PASSWORD_FILE_NOT_FOUND", source), lang.txt("PASSWORD_FILE_NOT_FOUND", source));
            return;
        }
        logger.info(lang.entxt("PASSWORD_FILE_COPY", source, target), lang.txt("PASSWORD_FILE_COPY", source, target));
        try {
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING lets a rerun overwrite a file that was copied before;
            // COPY_ATTRIBUTES carries over the source file's attributes, such as its timestamps.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
            throw new AutoUpgException(Constants.ERROR1511 + "#" + e.getMessage());
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("PASSWORD_FILE_COPY_MSG");
    }
}
