/*
 * A drain step that lists the text files of the source database's CONTEXT component. It runs
 * ctx_oh_files.sql from the source home and saves the output lines to a file for each SID in the
 * log directory's temp folder. If the component is not reported as loaded, the step returns
 * without logging or writing anything. Any failure while running the script or writing the file is
 * logged and raised as AutoUpgException with ERROR1519.
 */
package oracle.upgrade.autoupgrade.drain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public class TextFileList implements DrainStep {

    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    TextFileList(UpgradeConfig upgcfg, UpgLogger drainLogger) {
        this.upgcfg = upgcfg;
        logger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {

        // This single executor against the source database serves both the check query and the
        // script run.
        ExecuteSql sql = ExecuteSql.execFromSource(logger, upgcfg);

        // Check context
        String context_loaded_q = "SELECT nvl(dbms_registry.is_loaded('CONTEXT'), 0) from sys.dual;";
        // nvl turns a null registry result into 0, so only the exact string "1" counts as loaded.
        // A null return also skips the step.
        final String context_loaded = sql.simpleQueryNoError(context_loaded_q);
        final boolean isConextLoaded = context_loaded != null && context_loaded.equals("1");
        if (!isConextLoaded)
            return;

        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("BEGIN") + lang.entxt("TEXTFILES_LIST"));

        // The leading @ makes this a script run rather than a query, and the path is built from
        // the source home with forward slashes.
        final String text_file_q = "@" + upgcfg.getSourceHome() + "/ctx/admin/ctx_oh_files.sql";
        List<String> text_file_list;
        try {
            text_file_list = sql.quickSQL(text_file_q);

            // Only write the list file when the script returned more than one line
            if( text_file_list != null && text_file_list.size() > 1) {
                // The target is <logDir>/temp/ctx_move_text_file_list_<SID>. Files.write creates
                // or truncates the file, and it throws if the temp folder is missing, which sends
                // control to the catch below.
                Path textFileListFile = Paths.get(upgcfg.getLogDir(), "temp", "ctx_move_text_file_list_" + upgcfg.getSID());
                logger.info(lang.entxt("TEXTFILE_CREATION_DETAIL", textFileListFile), lang.txt("TEXTFILE_CREATION_DETAIL", textFileListFile));
                Files.write(textFileListFile, text_file_list);
            }
        } catch (Exception e) {
            // Catches both script and write failures. END and STOP are logged before rethrowing,
            // so the log section closes the same way as on success.
            logger.info(lang.entxt("TEXTFILE_CREATION_FAIL"), lang.txt("TEXTFILE_CREATION_FAIL"));
            String msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
            String msgloc = lang.txt("IOEXCEPTION_ERROR");
            logger.error(msgeng, e, msgloc);
            logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_LIST"));
            logger.info(lang.entxt("STOP"));
            throw new AutoUpgException(Constants.ERROR1519);
        }

        logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_LIST"));

        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage() {
        // AutoUpgDrainActions shows this localized text as the job message just before executeStep
        // runs.
        return lang.txt("TEXTFILE_CREATION_MSG");
    }

}
