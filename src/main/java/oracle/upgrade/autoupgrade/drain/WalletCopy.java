package oracle.upgrade.autoupgrade.drain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Drain step that copies the wallet folder, admin/&lt;db name&gt;/wallet, with all it holds, from
 * the source home to the target home; a source home without one is logged and skipped.
 */
public class WalletCopy implements DrainStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    WalletCopy(UpgradeConfig uc, UpgLogger drainLogger) {
        this.uc = uc;
        this.logger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        Path source = Paths.get(uc.getSourceHome(), "admin", uc.getDbName(), "wallet");
        Path target = Paths.get(uc.getTargetHome(), "admin", uc.getDbName(), "wallet");
        if (!Files.isDirectory(source)) {
            logger.info(lang.entxt("WALLET_NOT_FOUND", source), lang.txt("WALLET_NOT_FOUND", source));
            return;
        }
        logger.info(lang.entxt("WALLET_COPY", source, target), lang.txt("WALLET_COPY", source, target));
        try (Stream<Path> walk = Files.walk(source)) {
            // Folders come before what they hold in the walk, so each is made before its files.
            List<Path> paths = walk.collect(Collectors.toList());
            for (Path p : paths) {
                Path dest = target.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        } catch (IOException e) {
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
            throw new AutoUpgException(Constants.ERROR1512 + "#" + e.getMessage());
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("WALLET_COPY_MSG");
    }
}
