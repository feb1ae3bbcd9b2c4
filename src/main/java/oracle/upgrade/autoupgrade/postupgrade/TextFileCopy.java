package oracle.upgrade.autoupgrade.postupgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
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
 * Class that implements the text files copy  {@link PostUpgradeStep} of post-actions logic.
 * A file is copied when:
 * - the source file exists
 * - the source file is readable
 * - the target directory exists and is writable
 * - the target file does not exist (must be in the $TARGET_HOME)
 */
public class TextFileCopy implements PostUpgradeStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;

    private PostActions.PostStatus textFilesStatus = PostActions.PostStatus.PENDING;
    private IOException textFilesException = null;

    public TextFileCopy(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
    }

    /**
     * The first step is to read data from a text file that contains a list of text files
     * that need to be copied. The path is the following one:
     *  - $LOG_DIR/temp/ctx_move_text_file_list_${ORACLE_SID}
     * Then it tries to copy the file from the source $ORACLE_HOME to the target $ORACLE_HOME
     * @throws AutoUpgException if fails
     */
    private void copyTextFiles() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("TEXTFILES_COPY"));
        // The list file is $LOG_DIR/temp/ctx_move_text_file_list_ followed by the SID, so each
        // database reads its own list.
        Path textListFile = Paths.get(upgcfg.getLogDir(),"temp",("ctx_move_text_file_list_" + upgcfg.getSID()));
        // A missing or unreadable list is only logged, not treated as an error, and the step still
        // ends as SUCCESS.
        if (!Files.exists(textListFile)) {
            logger.info(lang.entxt("TEXTFILES_LIST_NOT_FOUND", textListFile),
                    lang.txt("TEXTFILES_LIST_NOT_FOUND", textListFile));
        } else if (!Files.isReadable(textListFile)) {
            logger.info(lang.entxt("TEXTFILES_LIST_NOT_READABLE", textListFile),
                    lang.txt("TEXTFILES_LIST_NOT_READABLE", textListFile));
        } else {
            try (BufferedReader reader = Files.newBufferedReader(textListFile, Charset.forName("UTF-8"))) {
                String currentLine = null;
                // Each line is a path relative to both Oracle homes and is resolved against the
                // source and target home alike.
                while ((currentLine = reader.readLine()) != null) {
                    // only entries starting with "ctx" are copied
                    if (currentLine.startsWith("ctx")) {
                        // The first entry that throws stops the loop. Files already copied stay in
                        // the target home.
                        copyFile(Paths.get(upgcfg.getSourceHome()), Paths.get(upgcfg.getTargetHome()), currentLine);
                    }
                }
            } catch (IOException e) {
                logger.info(lang.entxt("TEXTFILE_COPY_FAIL"), lang.txt("TEXTFILE_COPY_FAIL"));
                logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
                logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_COPY"));
                logger.info(lang.entxt("STOP"));
                // The status and exception are stored together so that getDetails and getENDetails
                // can report the exception.
                textFilesStatus = PostActions.PostStatus.FAILURE;
                textFilesException = e;
                throw new AutoUpgException(Constants.ERROR1518);
            }
        }
        // This is also reached when the list is missing. SUCCESS means nothing failed, not that
        // any file was copied.
        textFilesStatus = PostActions.PostStatus.SUCCESS;
        logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_COPY"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * private method invoked by copyTextFiles. Copy a file from source to target
     * @param sourceDir the source directory to use
     * @param targetDir the target directory to use
     * @param fileName the name of the file to copy
     * @throws IOException if fails
     */
    private void copyFile(Path sourceDir, Path targetDir, String fileName) throws IOException {
        Path sourceFile = sourceDir.resolve(fileName);
        Path targetFile = targetDir.resolve(fileName);
        try {
            // A source file that does not exist is logged and skipped, not treated as an error.
            if (Files.exists(sourceFile)) {
                if (!Files.isReadable(sourceFile)) {
                    logger.error(lang.entxt("FILE_NOT_READABLE", sourceFile), lang.txt("FILE_NOT_READABLE", sourceFile));
                    throw new IOException(lang.txt("FILE_NOT_READABLE", sourceFile));
                }
                Path targetParent = targetFile.getParent();
                // The target parent directory must already exist. It is never created here.
                if (!Files.exists(targetParent) || !Files.isWritable(targetParent)) {
                    logger.error(lang.entxt("DIR_NOT_WRITABLE", targetParent), lang.txt("DIR_NOT_WRITABLE", targetParent));
                    throw new IOException(lang.txt("DIR_NOT_WRITABLE", targetParent));
                }
                // An existing target file is never overwritten. It is logged and left as it is.
                if (Files.exists(targetFile)) {
                    logger.info(lang.entxt("FILE_EXISTS", targetFile), lang.txt("FILE_EXISTS", targetFile));
                } else {
                    logger.info(lang.entxt("TEXTFILE_COPY_DETAIL", sourceFile, targetFile),
                            lang.txt("TEXTFILE_COPY_DETAIL", sourceFile, targetFile));
                    // Without REPLACE_EXISTING, Files.copy throws if the target appears between
                    // the check and the copy. COPY_ATTRIBUTES keeps the file attributes where the
                    // platform supports it.
                    Files.copy(sourceFile, targetFile, StandardCopyOption.COPY_ATTRIBUTES);
                    logger.info(lang.entxt("TEXTFILE_COPY_SUCCEED", sourceFile.getFileName()),
                            lang.txt("TEXTFILE_COPY_SUCCEED", sourceFile.getFileName()));
                }
            } else {
                logger.info(lang.entxt("FILE_DOES_NOT_EXIST", sourceFile));
            }
        } catch (IOException e) {
            logger.error(lang.entxt("TEXTFILE_COPY_FAIL",
                    sourceFile.getFileName()), lang.txt("TEXTFILE_COPY_FAIL", sourceFile.getFileName()));
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, lang.txt("IOEXCEPTION_ERROR"));
            throw e;
        }
    }


    @Override
    public void executeStep() throws AutoUpgException {
        copyTextFiles();
    }

    @Override
    public String getMessage() {
        return lang.txt("TEXTFILES_MSG");
    }

    @Override
    public String getDetails() {
        // textFilesException is set only together with FAILURE, so it is non-null whenever it is
        // read here.
        String textFilesExceptionDetails = textFilesStatus == PostActions.PostStatus.FAILURE ?
                textFilesException.toString() : lang.txt("NONE");
        return lang.txt("TEXTFILES_DETAILS", upgcfg.getDbName(), lang.txt(textFilesStatus.name()), textFilesExceptionDetails);
    }

    @Override
    public String getENDetails() {
        String textFilesExceptionDetails = textFilesStatus == PostActions.PostStatus.FAILURE ?
                textFilesException.toString() : lang.entxt("NONE");
        return lang.entxt("TEXTFILES_DETAILS", upgcfg.getDbName(), lang.entxt(textFilesStatus.name()),
                textFilesExceptionDetails);
    }
}
