package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that edits the oratab line for this SID. Each factory method fixes one
 * operation, either rewriting the line's home or removing the line. A step instance holds the
 * status and exception of its single run.
 */
public class Oratab implements PostUpgradeStep {

  /**
   * The MODIFY operations swap the old home for the new one in the matching line. The DELETE
   * operations remove the line that names the old home.
   */
  private static enum OratabOp {
    DELETE_SOURCE,
    DELETE_TARGET,
    MODIFY_TO_SOURCE,
    MODIFY_TO_TARGET
  }

  private final Language lang = Language.getInstance();

  /**
   * File path for the Oratab file.
   */
  private final Path oratabFile;

  /**
   * SID entry to modify from Oratab file.
   */
  private final String oracleSid;

  /**
   * Old ORACLE_HOME path to be replaced from Oratab file entry.
   */
  private final String oldOracleHome;

  /**
   * New ORACLE_HOME path to be replaced from Oratab file entry.
   */
  private final String newOracleHome;

  private final OratabOp oratabOp;

  private final UpgradeConfig upgcfg;

  private final UpgLogger logger;

  /**
   * Stores the status which indicates if the PostUpgradeStep was successful or not.
   */
  private PostActions.PostStatus oratabStatus = PostActions.PostStatus.PENDING;

  /**
   * Exception which produced the execution of this PostUpgradeStep if the status is FAILURE.
   */
  private Exception oratabException;

  private Oratab(UpgradeConfig upgcfg, UpgLogger logger, OratabOp oratabOp) {
    this.upgcfg = upgcfg;
    this.logger = logger;
    this.oratabOp = oratabOp;
    // Generate the Oratab file path.
    this.oratabFile = getOratabPath();
    // Get the information for the SID entry: Oratab SID entry (the database's own, also once a
    // non-CDB's entry is its target CDB's) and ORACLE_HOME.
    this.oracleSid = upgcfg.getConfigSID();
    // Picks which home the matched line must contain and which home replaces it. The delete
    // operations leave newOracleHome null because they never write a home.
    switch (oratabOp) {
      case DELETE_SOURCE:
        this.oldOracleHome = upgcfg.getSourceHome();
        newOracleHome = null;
        break;
      case DELETE_TARGET:
        this.oldOracleHome = upgcfg.getTargetHome();
        newOracleHome = null;
        break;
      case MODIFY_TO_SOURCE:
        this.oldOracleHome = upgcfg.getTargetHome();
        this.newOracleHome = upgcfg.getSourceHome();
        break;
      case MODIFY_TO_TARGET:
        this.oldOracleHome = upgcfg.getSourceHome();
        this.newOracleHome = upgcfg.getTargetHome();
        break;
      default:
        throw new IllegalArgumentException(oratabOp.name());
    }
  }

  /**
   * Whatever oratabOp is passed, this constructor always takes the source home as old and the
   * target home as new.
   */
  private Oratab(Path oratabFile, UpgradeConfig upgcfg, UpgLogger logger, OratabOp oratabOp) {
    this.upgcfg = upgcfg;
    this.logger = logger;
    this.oratabFile = oratabFile;
    this.oratabOp = oratabOp;
    // Get the information for the SID entry: Oratab SID entry and ORACLE_HOME.
    this.oracleSid = upgcfg.getSID();
    this.oldOracleHome = upgcfg.getSourceHome();
    this.newOracleHome = upgcfg.getTargetHome();
  }

  public static Oratab replaceSourceWithTarget(UpgradeConfig upgcfg, UpgLogger logger) {
    return new Oratab(upgcfg, logger, OratabOp.MODIFY_TO_TARGET);
  }

  public static Oratab replaceTargetWithSource(UpgradeConfig upgcfg, UpgLogger logger) {
    return new Oratab(upgcfg, logger, OratabOp.MODIFY_TO_SOURCE);
  }

  public static Oratab removeSourceEntry(UpgradeConfig upgcfg, UpgLogger logger) {
    return new Oratab(upgcfg, logger, OratabOp.DELETE_SOURCE);
  }

  public static Oratab removeTargetEntry(UpgradeConfig upgcfg, UpgLogger logger) {
    return new Oratab(upgcfg, logger, OratabOp.DELETE_TARGET);
  }

  public static Oratab oratabTesting(Path oratabFile, UpgradeConfig upgcfg, UpgLogger logger) {
    return new Oratab(oratabFile, upgcfg, logger, OratabOp.MODIFY_TO_TARGET);
  }

  private void updateOraTab() throws AutoUpgException {
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + lang.entxt(
        "ORATAB_UPDATE", oratabFile));
    // A missing file counts as SUCCESS, so the job goes on without an oratab edit.
    if (!checkOratabExists()) {
      // A missing Oratab file is not treated as an error.
      oratabStatus = PostActions.PostStatus.SUCCESS;
      return;
    }
    if (!checkOratabReadable()) {
      oratabStatus = PostActions.PostStatus.FAILURE;
      oratabException = new IOException(lang.txt("ORATAB_NOT_READABLE"));
      throw new AutoUpgException(Constants.ERROR1501);
    }
    if (!checkOratabWritable()) {
      oratabStatus = PostActions.PostStatus.FAILURE;
      oratabException = new IOException(lang.txt("ORATAB_NOT_WRITABLE"));
      throw new AutoUpgException(Constants.ERROR1502);
    }
    // The class-wide lock serializes the read-modify-write among all Oratab steps in this JVM. It
    // has no effect on other processes editing the same file.
    synchronized (Oratab.class) {
      try {
        // Read the Oratab file contents.
        List<String> lines = Files.readAllLines(oratabFile, StandardCharsets.UTF_8);
        Pattern pattern = getOratabPattern(oracleSid, oldOracleHome);
        boolean matchFound = false;
        for (int i = 0; i < lines.size(); ++i) {
          String line = lines.get(i);
          Matcher m = pattern.matcher(line);
          // Only the first matching line is changed, and the file is rewritten only when a match
          // exists.
          if (m.matches()) {
            // Write oratab contents to oratab file
            lines.set(i, line.replaceFirst("(?i)" + Pattern.quote(oldOracleHome), Matcher.quoteReplacement(newOracleHome)));
            Utilities.writeAryToFile(lines, oratabFile.toString());
            matchFound = true;
            break;
          }
        }
        if (matchFound) {
          logger.info(lang.entxt("ORATAB_UPDATE_SUCCEED", oratabFile),
              lang.txt("ORATAB_UPDATE_SUCCEED", oratabFile));
        } else {
          logger.info(
              lang.entxt("ORATAB_UPDATE_NO_ENTRY", oracleSid, oldOracleHome, oratabFile),
              lang.txt("ORATAB_UPDATE_NO_ENTRY", oracleSid, oldOracleHome, oratabFile));
        }
      } catch (IOException | UpgException e) {
        logger.info(lang.entxt("ORATAB_UPDATE_FAIL", oratabFile),
            lang.txt("ORATAB_UPDATE_FAIL", oratabFile));
        logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e,
            lang.txt("IOEXCEPTION_ERROR"));
        logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE",
            oratabFile));
        logger.info(lang.entxt("STOP"));

        // Failure to update the Oratab stops this step with an error.
        oratabStatus = PostActions.PostStatus.FAILURE;
        oratabException = e;
        // Any IOException, its subclasses included, maps to ERROR1503 and UpgException maps to
        // ERROR1504.
        if (e instanceof IOException) {
          throw new AutoUpgException(Constants.ERROR1503);
        } else if (e instanceof UpgException) {
          throw new AutoUpgException(Constants.ERROR1504);
        }
      }
    }
    // Reached both when the line was replaced and when no matching line was found. A missing entry
    // is logged but still counts as SUCCESS.
    oratabStatus = PostActions.PostStatus.SUCCESS;
  }

  private void deleteOraTab() throws AutoUpgException {
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + lang.entxt(
        "ORATAB_REMOVE_ENTRY", oracleSid, oratabFile));
    if (!checkOratabExists()) {
      // A missing Oratab file is not treated as an error.
      oratabStatus = PostActions.PostStatus.SUCCESS;
      return;
    }
    // Unreadable and unwritable files both raise ERROR3008 without setting oratabStatus or
    // oratabException.
    if (!checkOratabReadable()) {
      throw new AutoUpgException(Constants.ERROR3008);
    }
    if (!checkOratabWritable()) {
      throw new AutoUpgException(Constants.ERROR3008);
    }
    synchronized (Oratab.class) {
      try {
        // Read the Oratab file contents.
        List<String> lines = Files.readAllLines(oratabFile, StandardCharsets.UTF_8);
        Pattern pattern = getOratabPattern(oracleSid, oldOracleHome);
        boolean matchFound = false;
        // The iterator lets the matched line be removed during the scan. Only the first match is
        // removed.
        Iterator<String> i = lines.iterator();
        while (i.hasNext()) {
          String line = i.next();
          Matcher m = pattern.matcher(line);
          if (m.matches()) {
            // Remove the matching SID entry
            i.remove();
            matchFound = true;
            break;
          }
        }
        if (matchFound) {
          // Write oratab contents to oratab file
          Utilities.writeAryToFile(lines, oratabFile.toString());
          logger.info(lang.entxt("ORATAB_REMOVE_ENTRY_SUCCEED", oracleSid, oratabFile),
              lang.txt("ORATAB_REMOVE_ENTRY_SUCCEED", oracleSid, oratabFile));
        } else {
          logger.info(
              lang.entxt("ORATAB_UPDATE_NO_ENTRY", oracleSid, oldOracleHome, oratabFile),
              lang.txt("ORATAB_UPDATE_NO_ENTRY", oracleSid, oldOracleHome, oratabFile));
        }
      } catch (IOException | UpgException e) {
        logger.info(lang.entxt("ORATAB_REMOVE_ENTRY_FAIL", oracleSid, oratabFile),
            lang.txt("ORATAB_REMOVE_ENTRY_FAIL", oracleSid, oratabFile));
        logger.error(lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e,
            lang.txt("IOEXCEPTION_ERROR"));
        logger.info(lang.entxt("END") + lang.entxt("ORATAB_REMOVE_ENTRY", oracleSid,
            oratabFile));
        logger.info(lang.entxt("STOP"));

        // Failure to update oratab cannot be treated like a warning: Throw exception.
        throw new AutoUpgException(Constants.ERROR3008);
      }
    }
    oratabStatus = PostActions.PostStatus.SUCCESS;
  }

  /**
   * SID and home are matched as literal text. The match ignores case and allows surrounding spaces
   * and a trailing "#" comment. For SID ORCL and home /u01/19, the line "  orcl:/u01/19:Y  # db"
   * matches.
   */
  private Pattern getOratabPattern(String oracleSid, String oracleHome) {
    return Pattern.compile("^\\s*" + Pattern.quote(oracleSid) + ":" + Pattern.quote(oracleHome) + ":[yn]\\s*(#.*)?\\s*$",
        Pattern.CASE_INSENSITIVE);
  }

  /**
   * @return true if the Oratab location passed as parameter to the class constructor exists.
   */
  private boolean checkOratabExists() {
    // The END/STOP lines always use the ORATAB_UPDATE text, even when called from the delete path.
    if (!Files.exists(oratabFile)) {
      logger.warn(lang.entxt("ORATAB_NOT_FOUND", oratabFile), lang.txt(
          "ORATAB_NOT_FOUND", oratabFile));
      logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
      logger.info(lang.entxt("STOP"));
      return false;
    }
    return true;
  }

  /**
   * @return true if the Oratab file is readable.
   */
  private boolean checkOratabReadable() {
    if (!Files.isReadable(oratabFile)) {
      logger.error(lang.entxt("FILE_NOT_READABLE", oratabFile), lang.txt(
          "FILE_NOT_READABLE", oratabFile));
      logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
      logger.info(lang.entxt("STOP"));
      return false;
    }
    return true;
  }

  /**
   * @return true if the Oratab file is writable.
   */
  private boolean checkOratabWritable() {
    if (!Files.isWritable(oratabFile)) {
      logger.error(lang.entxt("FILE_NOT_WRITABLE", oratabFile), lang.txt(
          "FILE_NOT_WRITABLE", oratabFile));
      logger.info(lang.entxt("END") + lang.entxt("ORATAB_UPDATE", oratabFile));
      logger.info(lang.entxt("STOP"));
      return false;
    }
    return true;
  }

  /**
   * @return the oratab file path for the platform, or null on Windows.
   */
  private Path getOratabPath() {
    // Solaris keeps oratab under /var/opt/oracle, other non-Windows systems use /etc. Windows
    // yields null.
    if (!Constants.IS_WINDOWS) {
      return Constants.IS_SOLARIS ? Paths.get("/var", "opt", "oracle", "oratab") : Paths.get("/etc",
          "oratab");
    }
    return null;
  }

  @Override
  public void executeStep() throws AutoUpgException {
    // A null path (Windows) means there is no oratab to edit, and the step reports SUCCESS at
    // once.
    if (oratabFile != null) {
      if (this.oratabOp == OratabOp.MODIFY_TO_TARGET || this.oratabOp == OratabOp.MODIFY_TO_SOURCE) {
        updateOraTab();
      } else {
        // Failures of the removal steps are swallowed, so they never fail the post-upgrade stage.
        try {
          deleteOraTab();
        } catch (AutoUpgException ex) {
          // Those steps are not mandatory
        }
      }
    } else {
      oratabStatus = PostActions.PostStatus.SUCCESS;
    }
  }

  // Getters

  public Path getOratabFile() {
    return oratabFile;
  }

  @Override
  public String getMessage() {
    return lang.txt("ORATAB_MSG");
  }

  @Override
  public String getDetails() {
    // Every assignment of FAILURE in this class also sets oratabException, so toString() here has
    // a value.
    String exceptionDetails = oratabStatus == PostActions.PostStatus.FAILURE ? oratabException.toString() : lang.txt(
        "NONE");
    return lang.txt("ORATAB_DETAILS", upgcfg.getDbName(), oratabFile != null ? oratabFile.toString() :
        "", lang.txt(oratabStatus.name()), exceptionDetails);
  }

  @Override
  public String getENDetails() {
    String exceptionDetails = oratabStatus == PostActions.PostStatus.FAILURE ? oratabException.toString() : lang.entxt(
        "NONE");
    return lang.entxt("ORATAB_DETAILS", upgcfg.getDbName(), oratabFile != null ? oratabFile.toString() :
        "", lang.entxt(oratabStatus.name()), exceptionDetails);
  }

  public boolean isSuccessful() {
    return oratabStatus == PostActions.PostStatus.SUCCESS;
  }
}
