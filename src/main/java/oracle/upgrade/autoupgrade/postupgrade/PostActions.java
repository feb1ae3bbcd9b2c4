package oracle.upgrade.autoupgrade.postupgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.StagePostUpgradeProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Runs the post-upgrade steps in list order, records progress after each one, and writes the final
 * job status.
 */
public class PostActions extends BackBone {

  public static enum PostStatus {
    PENDING, SUCCESS, FAILURE
  }

  private final Language lang = Language.getInstance();
  /**
   * String containing the SID.
   */
  private final String sid;
  /**
   * Singleton instance used to write the job status.
   */
  private final ManageStatus manageStatus;
  /**
   * Logger instance to write into the log files.
   */
  private final UpgLogger logger;
  /**
   * Path of the user log file of this job.
   */
  private final String dispUserLog;
  /**
   * List of the post upgrade steps that will be executed by this class.
   */
  private final List<PostUpgradeStep> postUpgradeSteps = new ArrayList<>();

  public PostActions(UpgradeConfig upgcfg, UpgLogger logger, int jobId) {
    setJobId(jobId);
    this.logger = logger;
    this.sid = upgcfg.getSID();
    this.manageStatus = ManageStatus.getInstance();
    // For a non-normal deploy option, the only step is removing the source-home oratab entry.
    if (upgcfg.getDeployOption() != DeployOption.normal) {
      logger.info(lang.entxt("PA_M1", upgcfg.getDeployOption().name()));
      postUpgradeSteps.add(Oratab.removeSourceEntry(upgcfg, logger));
    } else {
      postUpgradeSteps.add(Oratab.replaceSourceWithTarget(upgcfg, logger));
      postUpgradeSteps.add(new NetworkFiles(upgcfg, logger));
      postUpgradeSteps.add(new TextFileCopy(upgcfg, logger));
      // If the saved DBState cannot be read, a default DBState takes its slot, so the step count
      // used for progress is unchanged.
      try {
        postUpgradeSteps.add(DBState.deserialize(logger, upgcfg));
      } catch (IllegalStateException | AutoUpgException e) {
        postUpgradeSteps.add(new DBState());
      }
      postUpgradeSteps.add(new DropGRP(upgcfg, logger, jobId));
      postUpgradeSteps.add(new CreateFinalSpfile(upgcfg, logger, jobId));
      postUpgradeSteps.add(new FinalRestart(upgcfg, logger, jobId));
    }
    // Build the user log file path.
    this.dispUserLog = upgcfg.path(Directories.JOB_DIRECTORY.name()) + Constants.FILE_SEP + "autoupgrade_"
        + getJob().getLogExtension() + "_" + "user.log";

    logger.info(Constants.NEW_LINE + lang.entxt("DBNAME") + sid + Constants.NEW_LINE + lang.entxt(
        "SID") + upgcfg.getSID() + Constants.NEW_LINE + lang.entxt(
        "SRCHOME") + upgcfg.getSourceHome() + Constants.NEW_LINE + lang.entxt(
        "TGTHOME") + upgcfg.getTargetHome() + Constants.NEW_LINE);
  }

  /**
   * Runs the post upgrade actions.
   *
   * @return 0 if the job was successful, any other value indicates a failure
   */
  public int runPostActions() {
    int retStat;
    updateAllFields(Stage.POSTUPGRADE, Operation.PREPARING, Status.FINISHED, "");
    logger.info(lang.entxt("START"));
    updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING, "");
    try {
      retStat = upgPostActionsDriver();
    } catch (AutoUpgException e) {
      // 11 is the failure code, the same value writeStatusLog passes to writeJsonStatus on error.
      retStat = 11;
    }
    logger.info(lang.entxt("STOP"));
    return retStat;
  }

  /**
   * Driver for the post-upgrade actions; executes every post upgrade step.
   *
   * @return integer: 0 = job was successful; > 0 job did not end successfully
   */
  private int upgPostActionsDriver() throws AutoUpgException {
    logger.info(lang.entxt("START"));
    // Captures the first exception thrown by a step.
    // After the execution is finished this exception is thrown.
    AutoUpgException firstException = null;
    // Progress to execute this stage.
    StagePostUpgradeProgress progress = (StagePostUpgradeProgress) manageStatus.getManageProgress
        ().getProgress().getJob(sid).getStageProgress(Stage.POSTUPGRADE.name());
    // Auxiliary variable to keep the division result as a double
    double stepsDone = 0;
    // Every step runs even after an earlier one fails. Only the first AutoUpgException is kept,
    // and it is rethrown after all steps have finished. Other exception types are not caught here.
    for (PostUpgradeStep step : postUpgradeSteps) {
      try {
        updateMessage(step.getMessage());
        step.executeStep();
      } catch (AutoUpgException e) {
        if (firstException == null) {
          firstException = e;
        }
      } finally {
        // Update progress and details to disk.
        progress.update((int) ((++stepsDone / postUpgradeSteps.size()) * 100), getDetails());
        // Update details in memory.
        updateDetails(getDetails());
      }
    }
    updateMessage("");
    // The job status is written before the first exception is rethrown, so a failed run is still
    // recorded.
    writeStatusLog(firstException);

    if (firstException != null) {
      String msgeng = lang.entxt("POST_UPGRADE_EXCEPTION", sid);
      String msgloc = lang.txt("POST_UPGRADE_EXCEPTION", sid);
      logger.error(msgeng, firstException, msgloc);
      logger.error(getENDetails(), getDetails());
      throw firstException;
    }

    logger.info(getENDetails(), getDetails());
    logger.info(lang.entxt("STOP"));
    return 0;
  }

  private String getENDetails() {
    StringBuilder details = new StringBuilder();
    for (PostUpgradeStep step : postUpgradeSteps) {
      details.append(step.getENDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
    }
    return details.toString();
  }

  /**
   * Retrieves the string details of all the logic steps to be displayed to the user in the
   * user's locale.
   *
   * @return the string details in user's locale
   */
  private String getDetails() {
    StringBuilder details = new StringBuilder();
    for (PostUpgradeStep step : postUpgradeSteps) {
      details.append(step.getDetails()).append(Constants.NEW_LINE).append(Constants.NEW_LINE);
    }
    return details.toString();
  }

  /**
   * Writes the final log and job status with the result of the post upgrade actions.
   *
   * @param exception first exception thrown by a step, or null if all steps succeeded
   */
  private void writeStatusLog(AutoUpgException exception) {
    try {
      if (exception == null) {
        String msgeng = lang.entxt("RETURN_SUCCESS");
        String msgloc = lang.txt("RETURN_SUCCESS");
        logger.info(msgeng, msgloc);
        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
        manageStatus.writeJsonStatus(sid, getJob().getStageName(), 0, msgloc, lang.txt(
            "POSTUPG_REASON", lang.txt("SUCCEEDED"), "[" + dispUserLog + "]"), lang.txt("NONE"),
            msgloc, false, lang.txt(
                "NONE"));

      } else {
        final String errorMessage;
        // When the exception has no message, its stack trace becomes the reported error text.
        if (exception.getMessage() == null || exception.getMessage().equals("")) {
          errorMessage = Arrays.toString(exception.getStackTrace());
        } else {
          errorMessage = exception.getMessage();
        }
        String msgeng = lang.entxt("RETURN_ERROR") + Constants.NEW_LINE + Constants.NEW_LINE +
            getENDetails();
        String msgloc = lang.txt("RETURN_ERROR") + Constants.NEW_LINE + Constants.NEW_LINE +
            getDetails();
        logger.error(msgeng, msgloc);
        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.FINISHED, msgloc);
        manageStatus.writeJsonStatus(sid, getJob().getStageName(), 11, msgloc,
            lang.txt("POSTUPG_REASON", lang.txt("FAILED"), "[" + dispUserLog + "]"),
            lang.txt("MANUAL"), exception.getMessage(), true, errorMessage);
      }
    } catch (UpgException e) {
      String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
      String msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
      logger.warn(msgeng, e, msgloc);
    }
  }

}
