/*
 * Copies Oracle network configuration files (oranfstab, listener.ora, ldap.ora, tnsnames.ora,
 * sqlnet.ora) from the source home's directories to the target's as a post-upgrade step.
 * executeStep runs copyNetworkFiles, which attempts each file on its own and records a status and
 * exception per file in fields, so one failure does not stop the others. A file is copied only
 * when absent at the target; for listener.ora, sqlnet.ora and tnsnames.ora an existing target
 * instead receives the source entries it lacks, and the old Oracle home path is then rewritten to
 * the new one. tnsnames.ora first passes through a temporary file in which IFILE references are
 * followed and copied up to three levels deep. getDetails and getENDetails report the statuses
 * recorded by the last run.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.postupgrade.PostActions.PostStatus;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This handles all actions related to copying the network files
 *
 */
public class NetworkFiles implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    /**
     * Resolved once in the constructor and never changed; the TNS and LDAP pairs fall back to
     * default locations when the configuration holds "N/A".
     */
    private final Path sourceDbsDir;
    private final Path targetDbsDir;
    private final Path sourceTnsDir;
    private final Path targetTnsDir;
    private final Path sourceLdapDir;
    private final Path targetLdapDir;

    /**
     * Each file has a status and the exception that failed it; the status stays PENDING until
     * copyNetworkFiles runs, and the exception is set only together with FAILURE, which getDetails
     * relies on before calling toString.
     */
    private PostStatus oranfstabStatus = PostStatus.PENDING;
    private IOException oranfstabException = null;

    private PostStatus ldapStatus = PostStatus.PENDING;
    private IOException ldapException = null;

    private PostStatus listenerStatus = PostStatus.PENDING;
    private IOException listenerException = null;

    private PostStatus tnsnamesStatus = PostStatus.PENDING;
    private IOException tnsnamesException = null;

    private PostStatus sqlnetStatus = PostStatus.PENDING;
    private IOException sqlnetException = null;

    /**
     * This component handles all the actions related to copying the network files.
     * @param upgcfg The upgrade configuration.
     * @param logger The logger.
     */
    public NetworkFiles(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;

        //source and target oranfstab file location dir (oracle base/dbs)
        this.sourceDbsDir = Paths.get(upgcfg.getSourceOrabaseHome(), "dbs");
        // oranfstab is looked up under each side's base home, in dbs, not under the TNS directory.
        this.targetDbsDir = Paths.get(upgcfg.getTargetOrabaseHome(), "dbs");

        //Get current and target tns_admin directory location
        if(!upgcfg.getSourceTnsAdminDir().equals("N/A"))
            this.sourceTnsDir = Paths.get(upgcfg.getSourceTnsAdminDir());
        else
            this.sourceTnsDir = Paths.get(upgcfg.getSourceOrabaseHome(),"network","admin");
        // "N/A" marks an unset TNS_ADMIN; each side then defaults independently to <base
        // home>/network/admin.
        if(!upgcfg.getTargetTnsAdminDir().equals("N/A"))
            this.targetTnsDir = Paths.get(upgcfg.getTargetTnsAdminDir());
        else
            this.targetTnsDir = Paths.get(upgcfg.getTargetOrabaseHome(),"network","admin");

        // Get source LDAP dir and target LDAP dir, defaulting to the tns_admin dirs
        if(!upgcfg.getSourceLdapAdminDir().equals("N/A"))
            this.sourceLdapDir = Paths.get(upgcfg.getSourceLdapAdminDir());
        else
            this.sourceLdapDir = this.sourceTnsDir;
        // Defaulting to the already resolved TNS directory means that, with no LDAP dir
        // configured, ldap.ora moves between the same directories as tnsnames.ora.
        if(!upgcfg.getTargetLdapAdminDir().equals("N/A"))
            this.targetLdapDir = Paths.get(upgcfg.getTargetLdapAdminDir());
        else
            this.targetLdapDir = this.targetTnsDir;
    }

    /**
     * This copies various network files from source to target.
     */
    private void copyNetworkFiles() throws AutoUpgException {

        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("NETWORKFILES_COPY"));

        // oranfstab
        try {
            // No merge for oranfstab, so an existing target copy is kept, but the home path in it
            // is still rewritten because updateOH is true.
            this.copyFile(sourceDbsDir, targetDbsDir, "oranfstab", false, true);
            oranfstabStatus = PostStatus.SUCCESS;
        } catch (IOException e) {
            oranfstabStatus = PostStatus.FAILURE;
            oranfstabException = e;
        }

        // Listener.ora
        try {
            // An existing target listener.ora gets the missing source entries appended, then its
            // home paths rewritten.
            this.copyFile(sourceTnsDir, targetTnsDir, "listener.ora", true, true);
            listenerStatus = PostStatus.SUCCESS;
        } catch (IOException e) {
            listenerStatus = PostStatus.FAILURE;
            listenerException = e;
        }

        // ldap.ora : from LDAP dir.
        try {
            // ldap.ora is neither merged nor rewritten; an existing target copy is left exactly as
            // it is.
            this.copyFile(sourceLdapDir, targetLdapDir, "ldap.ora", false, false);
            ldapStatus = PostStatus.SUCCESS;
        } catch (IOException e) {
            ldapStatus = PostStatus.FAILURE;
            ldapException = e;
        }

        // tnsnames.ora
        String networkFileName = "tnsnames.ora";
        // The temporary file sits in the target TNS dir so the rewritten IFILE paths and the final
        // copy all live beside the target tnsnames.ora.
        Path tempFile = targetTnsDir.resolve(networkFileName + ".tmp");

        try {
            // copy for IFILE
            this.createTnsNamesTmpFile(tempFile);
            // Level 0 here makes the top file depth 1 inside processIFile.
            this.processIFile(sourceTnsDir.resolve(networkFileName), tempFile, 0);
            // tempFile.toString() is absolute, so resolve returns it unchanged and the source is
            // the temp file while the target is tnsnames.ora in the same directory; it is copied
            // if absent, otherwise merged.
            this.copyFile(targetTnsDir, targetTnsDir, tempFile.toString(), networkFileName, true, true);

            tnsnamesStatus = PostStatus.SUCCESS;
        } catch (IOException e) {
            tnsnamesStatus = PostStatus.FAILURE;
            tnsnamesException = e;
        } finally {
            // The temp file is removed whether the steps succeeded or failed; the boolean result
            // of delete is not checked.
            tempFile.toFile().delete();
        }


        // sqlnet.ora
        try {
            this.copyFile(sourceTnsDir, targetTnsDir, "sqlnet.ora", true, true);
            sqlnetStatus = PostStatus.SUCCESS;
        } catch (IOException e) {
            sqlnetStatus = PostStatus.FAILURE;
            sqlnetException = e;
        }

        // All five files are attempted before any exception is thrown; only the first failure in
        // this fixed order is raised, and the rest stay visible in the status fields.
        if (oranfstabStatus == PostStatus.FAILURE) {
            throw new AutoUpgException(Constants.ERROR1520);
        }

        if (listenerStatus == PostStatus.FAILURE) {
            throw new AutoUpgException(Constants.ERROR1505);
        }

        if (ldapStatus == PostStatus.FAILURE) {
            throw new AutoUpgException(Constants.ERROR1521);
        }

        if (tnsnamesStatus == PostStatus.FAILURE) {
            throw new AutoUpgException(Constants.ERROR1506);
        }

        if (sqlnetStatus == PostStatus.FAILURE) {
            throw new AutoUpgException(Constants.ERROR1507);
        }

        logger.info(lang.entxt("END") + lang.entxt("NETWORKFILES_COPY"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Creates the temporary tnsnames.ora file used while resolving IFILEs.
     * @param tnsNamesTmpFile The tnsnames file.
     */
    private void createTnsNamesTmpFile(Path tnsNamesTmpFile) throws IOException {
        // Removing a leftover from an earlier run first lets createNewFile return true; otherwise
        // it would return false and the step would fail.
        Files.deleteIfExists(tnsNamesTmpFile);

        if (tnsNamesTmpFile.toFile().createNewFile()) {
            logger.info(lang.entxt("NETWORKFILES_IFILE_CREATING_TMP_FILE",
                    tnsNamesTmpFile.toString()),
                    lang.txt("NETWORKFILES_IFILE_CREATING_TMP_FILE",
                            tnsNamesTmpFile.toString()));
        } else {
            logger.info(lang.entxt("NETWORKFILES_IFILE_FAILED_TMP_FILE",
                    tnsNamesTmpFile.toString()),
                    lang.txt("NETWORKFILES_IFILE_FAILED_TMP_FILE",
                            tnsNamesTmpFile.toString()));
            throw new IOException(lang.txt("CREATE_FILE_ERROR",
                    tnsNamesTmpFile.toString()));
        }
    }

    /**
     * Processes an IFILE.
     * @param sourceFile The source file.
     * @param targetFile The target file
     * @param level The nesting depth of the file being processed.
     * @throws java.io.IOException
     */
    private void processIFile(Path sourceFile, Path targetFile, int level)
            throws IOException {

        // The parents are used to resolve relative IFILE names and to decide whether an absolute
        // IFILE belongs to the source directory.
        Path sourceDir = sourceFile.getParent();
        Path targetDir = targetFile.getParent();
        // Depth counts files: the top file is 1, its IFILE 2, that file's IFILE 3; a file at depth
        // 4 returns before anything is written, so its target file is never created.
        level++;

        if (level > 3) {
            return;
        }
        // A missing source logs and returns without creating the target file, leaving it to the
        // caller's line handling.
        if (!Files.exists(sourceFile)) {
            logger.info(lang.entxt("NETWORKFILES_IFILE_NOT_FOUND",
                    sourceFile.toString()),
                    lang.txt("NETWORKFILES_IFILE_NOT_FOUND",
                            sourceFile.toString()));
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(sourceFile,
                Charset.forName("UTF-8"))) {
            // Default open options create or truncate the target, so a rerun overwrites earlier
            // output.
            try (BufferedWriter writer = Files.newBufferedWriter(targetFile,
                    Charset.forName("UTF-8"))) {
                String currentLine;
                while ((currentLine = reader.readLine()) != null) {
                    //Handle IFILESs
                    if (currentLine.trim().startsWith("IFILE")) {
                        String ifilename = currentLine.substring(
                                currentLine.indexOf("=") + 1).trim();
                        logger.info(lang.entxt("NETWORKFILES_PROCESS_IFILE", ifilename),
                                lang.txt("NETWORKFILES_PROCESS_IFILE", ifilename));
                        // The first pattern accepts absolute paths only: on Unix a leading '/'
                        // with no spaces anywhere, on Windows a letter prefix, a colon and a
                        // backslash.
                        Pattern p = (Constants.IS_WINDOWS) ? Pattern
                                .compile("^[a-zA-Z]{1,11}:\\\\(((?![<>:\"/\\\\|?*]).)+((?<![ .])\\\\)?)*$")
                                : Pattern.compile("^(/[^/ ]*)+/?$");
                        Matcher m = p.matcher(ifilename);
                        if (m.matches()) {
                            //Windows: IFILE may look like following.
                            //[alphabet]:\aaa\bbb CCC\DDD
                            //Space may exist in the folder name if it is a valid
                            //Windows folder name.
                            //Space can NOT exist in the front and last of the folder name
                            //Space can NOT exist in the front of the file name.
                            //Invalid character is <>:"/\|?*
                            Path sourceIFile = Paths.get(ifilename);
                            // When an absolute IFILE does not exist, only a log line is written
                            // and the IFILE line itself is dropped; the blank line from newLine
                            // below takes its place.
                            if (Files.exists(sourceIFile)) {
                                // An absolute IFILE under the source dir, including its
                                // subdirectories, is copied flat into the target dir by file name,
                                // unless a file of that name is there already, and the line is
                                // rewritten. For example, /src/net/sub/x.ora becomes
                                // <targetDir>/x.ora. One outside the source dir is neither copied
                                // nor rewritten.
                                if (sourceIFile.startsWith(sourceDir)) {
                                    Path targetIFile = targetDir.resolve(
                                            sourceIFile.getFileName().toString());
                                    // A target file already present, from this run or earlier, is
                                    // not regenerated, which also stops the same IFILE being
                                    // processed twice.
                                    if (!Files.exists(targetIFile)) {
                                        processIFile(sourceIFile, targetIFile, level);
                                    }
                                    // The rewritten line is written without the original
                                    // indentation or spacing around '='.
                                    writer.write("IFILE=" + targetIFile.toString());
                                } else {
                                    // not a dependent ifile
                                    writer.write(currentLine);
                                }
                            } else {
                                logger.info(lang.entxt("NETWORKFILES_IFILE_NOT_FOUND",
                                        ifilename), lang.txt("NETWORKFILES_IFILE_NOT_FOUND", ifilename));
                            }
                        } else {
                            // Not absolute, so test for a relative name: on Unix anything not
                            // starting with '/'; a value that fits neither pattern, such as "/a b"
                            // on Unix, is logged and its line dropped.
                            p = (Constants.IS_WINDOWS) ? Pattern
                                    .compile("^(((?![<>:\"/\\\\|?*]).)+((?<![ .])\\\\)?)*$")
                                    : Pattern.compile("^[^/].*");
                            m = p.matcher(ifilename);
                            if (m.matches()) {
                                //Windows: IFILE may look like following.
                                //\aaa\bbb CCC\DDD
                                //Space may exist in the folder name if it is a valid
                                //Windows folder name.
                                //Space can NOT exist in the front and last of the folder name
                                //Space can NOT exist in the front of the file name.
                                //Invalid character is <>:"/\|?*
                                Path sourceIFile = sourceDir.resolve(ifilename);
                                // The relative name is resolved against both parents, so the
                                // original line stays valid beside the target file and is written
                                // back unchanged.
                                Path targetIFile = targetDir.resolve(ifilename);
                                if (!Files.exists(targetIFile)) {
                                    processIFile(sourceIFile, targetIFile, level);
                                }
                                writer.write(currentLine);
                            } else {
                                logger.info(
                                        lang.entxt("NETWORKFILES_IFILE_NOT_FOUND", ifilename),
                                        lang.txt("NETWORKFILES_IFILE_NOT_FOUND", ifilename));
                            }
                        }
                    } else {
                        writer.write(currentLine);
                    }
                    // A line break follows every input line, dropped IFILE lines included, so the
                    // output keeps the input's line count.
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            // Failures in nested IFILEs are logged at each level and rethrown, so the caller marks
            // tnsnames.ora as failed.
            logger.info(lang.entxt("NETWORKFILES_IFILE_FAIL"),
                    lang.txt("NETWORKFILES_IFILE_FAIL"));
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e,
                    lang.txt("IOEXCEPTION_ERROR"));
            throw e;
        }
    }

    /**
     * Indexes the local tnsnames.ora into a hash.
     * @param file local tnsnames.ora
     * @return TNS Hash
     */
    private Map<String, String> generateTnsHash(Path file) {
        // Splits a tnsnames file into entries keyed by the text before the first '=', so "ORCL =
        // (" gives key "ORCL " with its trailing space. Lines starting with a space or '('
        // continue the current entry; any other non-empty line not starting with '#' starts a new
        // one. Each stored value begins with two line breaks, then the header line and its
        // continuation lines, each ending in a line break.
        Map<String, String> hash = new HashMap<>();
        List<String> lines;
        String tnsName = "";
        StringBuilder tnsValue = new StringBuilder();

        // If an IllegalArgumentException is raised, the entries collected so far are returned
        // instead of failing.
        try {
            lines = Utilities.readFileToAry(file.toString());
            for (String line : lines) {
                if (line.length() == 0 || line.startsWith("#")) {
                    // continue dont write comments or empty lines
                    continue;
                }
                if (line.startsWith(" ") || line.startsWith("(")) {
                    tnsValue.append(line).append(Constants.NEW_LINE);
                    continue;
                } else { // beginning of a new name
                    // Starting a new name stores the entry gathered so far under the previous name
                    // before the buffer is cleared.
                    tnsValue.append(Constants.NEW_LINE);
                    if (tnsValue.length() != 0) {
                        hash.put(tnsName, tnsValue.toString());
                    }
                    if (line.contains("=")) {
                        tnsName = line.substring(0, line.indexOf("="));
                        tnsValue.append(Constants.NEW_LINE);
                    } else {
                        tnsValue.append(Constants.NEW_LINE);
                        tnsName = line;
                    }
                    tnsValue.setLength(0);    // reset
                    tnsValue.append(Constants.NEW_LINE);
                    tnsValue.append(Constants.NEW_LINE);
                    tnsValue.append(line).append(Constants.NEW_LINE);
                }
            }

            // The final entry has no following header to flush it, so it is stored here.
            if (tnsValue.length() != 0) {
                hash.put(tnsName, tnsValue.toString());
            }
        } catch (IllegalArgumentException e) {
        }
        return hash;
    }

    /**
     * Merges the content of the local tnsnames.ora into the new tnsnames.ora
     * @param sourceFile The old tnsnames.ora
     * @param targetFile The new tnsnames.ora
     * @throws IOException
     */
    public void mergeTnsFiles(Path sourceFile, Path targetFile) throws IOException {
        // Appends to the target every source entry whose exact key is not already in the target,
        // after taking a backup; keys are compared as raw text, so a difference in case or spacing
        // counts as a new name.
        Path targetDir = targetFile.getParent();
        Map<String, String> sourceTnsHash = generateTnsHash(sourceFile);
        Map<String, String> targetTnsHash = generateTnsHash(targetFile);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
        // The backup name is the file name with a yyMMddHHmmss timestamp and ".bak" appended, in
        // the same directory as the target.
        Path backupFile = targetDir.resolve(targetFile.getFileName().toString()
                + dateFormat.format(new Date()) + ".bak");
        // REPLACE_EXISTING lets a second run within the same second overwrite the backup instead
        // of failing.
        Files.copy(targetFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
        // APPEND leaves all existing target entries untouched; the appended entries come in
        // HashMap iteration order, not source order.
        try (BufferedWriter writer = Files.newBufferedWriter(targetFile,
                Charset.forName("UTF-8"), StandardOpenOption.APPEND)) {
            logger.info(lang.entxt("NETWORKFILES_MERGE", sourceFile, targetFile,
                            targetFile),
                    lang.txt("NETWORKFILES_MERGE", sourceFile, targetFile,
                            targetFile));
            for (Map.Entry<String, String> entry : sourceTnsHash.entrySet()) {
                if (targetTnsHash.get(entry.getKey()) == null) {
                    // this tnsname doesn't exist in the TNS_ADMIN
                    writer.write(entry.getValue());
                }
            }
        }
    }

    /**
     * Copy the file from the source dir to target dir
     * @param sourceDir source directory.
     * @param targetDir target directory.
     * @param fileName the file to copy.
     * @throws java.io.IOException any file errors.
     */
    private void copyFile(Path sourceDir, Path targetDir, String fileName, boolean mergeFile,
            boolean updateOH) throws IOException {

        // Copies under the same name on both sides.
        copyFile(sourceDir, targetDir, fileName, fileName, mergeFile, updateOH);
    }

    /**
     * Copy the file from the source dir to target dir
     * @param sourceDir source directory.
     * @param targetDir target directory.
     * @param sourceFileName the file to copy.
     * @param targetFileName the name of the copied file.
     * @throws java.io.IOException any file errors.
     */
    private void copyFile(Path sourceDir, Path targetDir, String sourceFileName,
            String targetFileName, boolean mergeFile, boolean updateOH) throws IOException {

        // When sourceFileName is an absolute path, resolve returns it unchanged, which the
        // tnsnames temp-file copy relies on.
        Path sourceFile = sourceDir.resolve(sourceFileName);
        Path targetFile = targetDir.resolve(targetFileName);

        try {
            // A missing source file is only logged; the method returns normally and the caller
            // records SUCCESS.
            if (Files.exists(sourceFile)) {
                if (!Files.isReadable(sourceFile)) {
                    logger.warn(lang.entxt("FILE_NOT_READABLE",
                            sourceFile), lang.txt("FILE_NOT_READABLE", sourceFile));
                    throw new IOException(lang.txt("FILE_NOT_READABLE", sourceFile));
                }

                // createDirectories also creates any missing parent directories.
                if (!Files.exists(targetDir)) {
                    logger.info(lang.entxt(lang.entxt("MKDIR", targetDir)));
                    Files.createDirectories(targetDir);
                }

                // An existing target is never overwritten: it is either merged into when mergeFile
                // is set or left unchanged.
                if (!Files.exists(targetFile)) {
                    if (!Files.isWritable(targetDir)) {
                        logger.warn(lang.entxt("DIR_NOT_WRITABLE", targetDir),
                                lang.txt("DIR_NOT_WRITABLE", targetDir));
                        throw new IOException(
                                lang.txt("DIR_NOT_WRITABLE", targetDir));
                    }

                    logger.info(lang.entxt("NETWORKFILE_COPY_DETAIL",
                            sourceFileName, sourceTnsDir, targetTnsDir),
                            lang.txt("NETWORKFILE_COPY_DETAIL",
                                    sourceFileName, sourceTnsDir, targetTnsDir));

                    // The existence check above is why no REPLACE_EXISTING is needed;
                    // COPY_ATTRIBUTES keeps the source's timestamps and, where supported,
                    // permissions.
                    Files.copy(sourceFile, targetFile, StandardCopyOption.COPY_ATTRIBUTES);

                    logger.info(lang.entxt("NETWORKFILES_COPY_SUCCEED",
                            sourceFileName), lang.txt("NETWORKFILES_COPY_SUCCEED",
                            sourceFileName));
                } else if (mergeFile) {
                    mergeTnsFiles(sourceFile, targetFile);
                }

                // The home rewrite runs on the target whether it was just copied, merged or left
                // as it was.
                if (updateOH) {
                    updateOracleHome(targetFile);
                }
            } else {
                logger.info(lang.entxt("FILE_DOES_NOT_EXIST",
                        sourceFile));
            }
        } catch (IOException e) {
            // Errors are logged and rethrown so the caller records FAILURE; the finally block logs
            // the end in every case.
            logger.error(lang.entxt("NETWORKFILES_COPY_FAIL", sourceFileName),
                    lang.txt("NETWORKFILES_COPY_FAIL", sourceFileName));
            logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e,
                    lang.txt("IOEXCEPTION_ERROR"));
            throw e;
        } finally {
            logger.info(lang.entxt("NETWORKFILES_COPY_END", sourceFileName),
                    lang.txt("NETWORKFILES_COPY_END", sourceFileName));
        }
    }


    /**
     * Replaces old ORACLE_HOME entry with new one with each entry in the input file
     * @param networkFile network file, listener.ora, sqlnet.ora or tnsnames.ora
     */
    private void updateOracleHome(Path networkFile) {
        // A file that is missing or not both readable and writable is skipped silently.
        if (!Files.exists(networkFile) || !Files.isReadable(networkFile)
                || !Files.isWritable(networkFile)) {
            return;
        }

        String oldOracleHome = upgcfg.getSourceHome();
        String newOracleHome = upgcfg.getTargetHome();

        // Locking on the class serializes rewrites across all instances in this JVM, so two steps
        // sharing one TNS directory cannot interleave reads and writes of the same file.
        synchronized (NetworkFiles.class) {
            try {
                boolean matchFound = false;
                List<String> lines = Files.readAllLines(networkFile, StandardCharsets.UTF_8);
                // The old home only where a path separator, space, quote, ')', ':', ',' or the
                // line's end follows it, so /old/home2 and a new home that extends the old one are
                // left alone.
                Pattern oldHome = Pattern.compile(Pattern.quote(oldOracleHome) + "(?=[/\\\\\\s)\"':,]|$)");

                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (oldHome.matcher(line).find()) {
                        // quoteReplacement makes a new home containing '\' or '$', such as a
                        // Windows path, go in literally rather than as regex replacement syntax.
                        line = oldHome.matcher(line).replaceAll(Matcher.quoteReplacement(newOracleHome));
                        lines.set(i, line);
                        matchFound = true;
                    }
                }

                // The file is rewritten only when at least one line changed.
                if (matchFound) {
                    Utilities.writeAryToFile(lines, networkFile.toString());
                    logger.info(lang.entxt("NETWORKFILES_UPDATE_OH", networkFile),
                            lang.txt("NETWORKFILES_UPDATE_OH", networkFile));
                } else {
                    logger.info(lang.entxt("NETWORKFILES_UPDATE_OH_NOT_FOUND",
                            networkFile),
                            lang.txt("NETWORKFILES_UPDATE_OH_NOT_FOUND",
                                    networkFile));

                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, so a failed home rewrite never fails the
                // file's copy or the step.
                logger.info(lang.entxt("NETWORKFILES_UPDATE_OH_FAILURE",
                        networkFile),
                        lang.txt("NETWORKFILES_UPDATE_OH_FAILURE",
                                networkFile));
            }
        }
    }

    private Pattern getOHPattern(String oracleSid, String oracleHome) {
        return Pattern.compile("^\\s*" + oracleSid + ":" + oracleHome + ":[yn]\\s*(#.*)?\\s*$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Fills the per-file status fields that getDetails and getENDetails later read.
     */
    @Override
    public void executeStep() throws AutoUpgException {
        copyNetworkFiles();
    }

    @Override
    public String getMessage() {
        return lang.txt("NETWORKFILES_MSG");
    }

    @Override
    public String getDetails() {

        // Only tnsnames.ora, listener.ora and sqlnet.ora are reported; the status name serves as
        // the text key for its translation, and a status still PENDING is shown as such.
        String tnsnamesExceptionDetails = tnsnamesStatus == PostStatus.FAILURE
                ? tnsnamesException.toString()
                : lang.txt("NONE");

        String listenerExceptionDetails = listenerStatus == PostStatus.FAILURE
                ? listenerException.toString()
                : lang.txt("NONE");

        String sqlnetExceptionDetails = sqlnetStatus == PostStatus.FAILURE
                ? sqlnetException.toString()
                : lang.txt("NONE");

        return lang.txt("NETWORKFILES_DETAILS",
                upgcfg.getDbName(),
                targetTnsDir.resolve("tnsnames.ora").toString(),
                lang.txt(tnsnamesStatus.name()),
                tnsnamesExceptionDetails,
                targetTnsDir.resolve("listener.ora").toString(),
                lang.txt(listenerStatus.name()),
                listenerExceptionDetails,
                targetTnsDir.resolve("sqlnet.ora").toString(),
                lang.txt(sqlnetStatus.name()),
                sqlnetExceptionDetails);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getENDetails() {

        // tnsnames.ora exception if failed
        String tnsnamesExceptionDetails = tnsnamesStatus == PostStatus.FAILURE
                ? tnsnamesException.toString()
                : lang.entxt("NONE");

        // Mirrors getDetails with the same argument order for the NETWORKFILES_DETAILS template,
        // but builds every text with entxt instead of txt.
        String listenerExceptionDetails = listenerStatus == PostStatus.FAILURE
                ? listenerException.toString()
                : lang.entxt("NONE");

        String sqlnetExceptionDetails = sqlnetStatus == PostStatus.FAILURE
                ? sqlnetException.toString()
                : lang.entxt("NONE");

        return lang.entxt("NETWORKFILES_DETAILS",
                upgcfg.getDbName(),
                targetTnsDir.resolve("tnsnames.ora").toString(),
                lang.entxt(tnsnamesStatus.name()),
                tnsnamesExceptionDetails,
                targetTnsDir.resolve("listener.ora").toString(),
                lang.entxt(listenerStatus.name()),
                listenerExceptionDetails,
                targetTnsDir.resolve("sqlnet.ora").toString(),
                lang.entxt(sqlnetStatus.name()),
                sqlnetExceptionDetails);
    }
}
