/*
 * Drives the Windows service and RAC steps of the drain stage for one job. The constructor binds a
 * DispatcherHelper to the DRAIN stage and this job, and marks the job's progress entry as being in
 * DRAIN. windowsWork and windowsWorkReinstate each build a fixed four-slot list of optional
 * service actions, and executeWindowsWork runs that list in order. On failure, executeWindowsWork
 * logs the error, writes a status record through writeJson and rethrows. The static methods each
 * run one service or RAC action against a DispatcherHelper passed in by the caller, choosing the
 * source or target environment, and need no engine instance.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.CheckSpfileInASM;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.DowngradeRAC;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownDisableStartRAC;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.ShutdownRACServices;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.StartupRACTarget;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.CreateService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.DeleteService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.StartService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.StopService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsWork;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.AutoJobProgress;
import oracle.upgrade.autoupgrade.utils.pojos.StageDrainProgress;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.ExecutionEnv;

public final class DispatcherHelperEngine extends BackBone {

  private final Language lang = Language.getInstance();
  /**
   * Built once in the constructor; every Windows action created by the instance methods shares it.
   */
  private DispatcherHelper dispHelper;

  private final UpgradeConfig uc;

  private final AutoJobProgress progress;

  private final UpgLogger logger;

  private final ManageStatus manageStatus;

  private Optional<String> serviceName;

  /**
   * Instantiates a new Dispatcher Helper Engine
   *
   * @param uc     Upgrade Configuration
   * @param logger logger
   * @param db     database
   * @param jobId  Jobid
   */
  public DispatcherHelperEngine(final UpgradeConfig uc,
      final UpgLogger logger, final Database db,
      final int jobId) {
    super();
    // The job id must be set before the builder below reads it back through getJob().
    this.setJobId(jobId);
    this.logger = logger;
    this.uc = uc;
    this.manageStatus = ManageStatus.getInstance();

    this.dispHelper = new DispatcherHelper.DispatcherHelperBuilder()
        .db(db)
        .uc(uc)
        .logger(logger)
        .job(this.getJob().getJobId())
        .stage(Stage.DRAIN.name())
        .build();

    // Looks up this job's progress entry by SID and casts it. The next line dereferences the
    // result, so the progress registry must already hold an AutoJobProgress for this SID.
    progress = (AutoJobProgress) this.manageStatus.getManageProgress()
        .getProgress().getJob(uc.getSID());
    progress.setCurrentStage(Stage.DRAIN.name());
  }

  /**
   * Executes a task
   *
   * @param windowsWorkList WorkList
   *
   * @throws AutoUpgException Exception
   */
  private void executeWindowsWork(List<Optional<WindowsWork>> windowsWorkList)
      throws AutoUpgException {
    try {
      // The same status message is posted before any action runs, whatever the list holds,
      // including the delete-only list from windowsWorkReinstate.
      this.updateOperationAndStatusAndMessage(Operation.EXECUTING,
          Status.RUNNING, this.lang.txt("STOPPING_WINDOWS_SERVICE"));
      // Actions run in list order and empty slots are skipped. An exception leaves the loop, so a
      // failing action stops the later ones.
      for (Optional<WindowsWork> winWork : windowsWorkList) {
        if (winWork.isPresent()) {
          winWork.get().action();
        }
      }
    } catch (AutoUpgException e) {
      // Checked drain failures are logged and recorded with status 1, then rethrown unchanged;
      // progress is not updated on this path.
      this.logger.error(
          this.lang.entxt("FAILED_DRAIN", e.getMessage()));
      this.writeJson(this.uc.getSID().toUpperCase(),
          Stage.DRAIN.name(), 1, null,
          this.lang.entxt("FAILED_DRAIN", e.getMessage()),
          this.lang.txt("NONE"),
          this.lang.txt("NONE"), true,
          e.getMessage(),
          "ERROR_WRITING_FILE", "CONTINUE");
      throw e;
    } catch (Exception e) {
      // Under Java's precise rethrow rule, only unchecked exceptions can reach here, because
      // AutoUpgException is caught above. On this path drain progress is also updated with status
      // 0 before the rethrow.
      this.logger.error(
          this.lang.entxt("FAILED_DRAIN", e.getMessage()));
      this.writeJson(this.uc.getSID().toUpperCase(),
          Stage.DRAIN.name(), 1, null,
          this.lang.entxt("FAILED_DRAIN", e.getMessage()),
          this.lang.txt("NONE"),
          this.lang.txt("NONE"), true,
          e.getMessage(),
          "ERROR_WRITING_FILE", "CONTINUE");
      // If progress is null, updateProgress throws ERROR1800, and that exception replaces the
      // original one.
      this.updateProgress(0,
          this.lang.entxt(
              this.lang.entxt("FAILED_DRAIN", e.getMessage())));
      throw e;
    }
  }

  /**
   * Stops the source windows service and, when the deploy option requires it,
   * creates the upgrade service for the target.
   *
   * @throws AutoUpgException Exception
   */
  public void windowsWork() throws AutoUpgException {
    this.logger.info(
        this.lang.entxt("CREATING_NEW_SERVICE_WINDOWS", uc.getSID()));

    StopService stopService = new StopService(this.dispHelper,
        ExecutionEnv.SelectDB.SOURCE);
    CreateService createService = new CreateService(this.dispHelper, ExecutionEnv.SelectDB.TARGET);
    Optional<WindowsWork> optionalDeleteService = Optional.empty();
    Optional<WindowsWork> optionalStopService = Optional.of(stopService);
    // The create slot is filled only when the deploy option requires an upgrade service; otherwise
    // this run only stops the source service.
    Optional<WindowsWork> optionalCreateService =
        uc.getDeployOption().isRequiresUpgradeService() ?
            Optional.of(createService) : Optional.empty();
    Optional<WindowsWork> optionalStartService = Optional.empty();

    // Slots go delete, stop, create, start. Here delete and start are always empty, so at most
    // stop runs, then create.
    List<Optional<WindowsWork>> windowsWork = Arrays.asList(optionalDeleteService, optionalStopService,
        optionalCreateService, optionalStartService);
    executeWindowsWork(windowsWork);

    this.logger.info(
        this.lang.entxt("CREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC", uc.getSID()));
  }

  /**
   * Deletes the target windows service.
   *
   * @throws AutoUpgException Exception
   */
  public void windowsWorkReinstate() throws AutoUpgException {
    this.logger.info(
        this.lang.entxt("RECREATING_NEW_SERVICE_WINDOWS", uc.getSID()));

    // Clears any stored service name before the target service is deleted.
    this.serviceName = Optional.empty();
    DeleteService deleteService = new DeleteService(this.dispHelper, ExecutionEnv.SelectDB.TARGET);
    // Only the delete slot is filled, so this run removes the target service and nothing else.
    Optional<WindowsWork> optionalDeleteService = Optional.of(deleteService);
    Optional<WindowsWork> optionalStopService = Optional.empty();
    Optional<WindowsWork> optionalCreateService = Optional.empty();
    Optional<WindowsWork> optionalStartService = Optional.empty();

    List<Optional<WindowsWork>> windowsWork = Arrays.asList(optionalDeleteService, optionalStopService,
        optionalCreateService, optionalStartService);
    executeWindowsWork(windowsWork);

    this.logger.info(
        this.lang.entxt("RECREATING_NEW_SERVICE_WINDOWS_FINISHED_SUC", uc.getSID()));
  }

  /**
   * Deletes windows service of the upgrading instance.
   *
   * @throws AutoUpgException Exception
   */
  public void deleteUpgService() throws AutoUpgException {
    // Runs the target-side delete directly, without the status message or failure handling of
    // executeWindowsWork.
    new DeleteService(this.dispHelper, ExecutionEnv.SelectDB.TARGET).action();
  }

  /**
   * Each static helper builds one action bound to the given helper and runs it at once. Exceptions
   * pass straight to the caller, with no status or progress writes.
   */
  public static void deleteService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
  }

  public static void createServiceUpgradeMode(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    new CreateService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
  }

  public static void shutdownRACServices(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    new ShutdownRACServices(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();

  }

  public static void shutdownDisableStartRAC(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    new ShutdownDisableStartRAC(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
  }

  public static void  checkSpfileLocation(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    new CheckSpfileInASM(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
  }

  public static void startRACTarget(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    new StartupRACTarget(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
  }

  public static void downgradeRACSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    // Runs in the target environment, while the RAC stop, disable and spfile-check helpers above
    // use the source.
    new DowngradeRAC(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
  }

  public static void startService(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    new StartService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET).action();
  }

  public static void startServiceSource(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    // The same action as startService, but run against the source environment.
    new StartService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
  }

  public static void stopServiceSourceUpgMode(DispatcherHelper dispatcherHelper) throws AutoUpgException {
    new StopService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE).action();
  }

  /**
   * A failure to write the status file is logged as a warning and swallowed, so it never replaces
   * the drain error being reported. msgKey is the message key and msgArg its last argument.
   */
  private void writeJson(String dbName,
      String stage,
      int status,
      String cause,
      String reason,
      String action,
      String info,
      boolean isExecutionError,
      String errorMessage, String msgKey,
      String msgArg) {
    try {
      this.manageStatus.writeJsonStatus(dbName, stage, status, cause, reason,
          action,
          info, isExecutionError, errorMessage);
    } catch (UpgException ee) {
      // The key is formatted with the write error's message and msgArg, once in English for the
      // log and once localized.
      var msgen = this.lang.entxt(msgKey, ee.getMessage(), msgArg);
      var msglo = this.lang.txt(msgKey, ee.getMessage(), msgArg);
      this.logger.warn(msgen, ee, msglo);
    }
  }

  /**
   * Updates progress
   *
   * @param status  drain stage status
   * @param message progress message
   */
  private void updateProgress(int status, String message)
      throws AutoUpgException {
    // A null progress entry is reported as ERROR1800 rather than skipped.
    if (progress != null) {
      logger.info(message);
      // Marks the job as in DRAIN again before updating its drain entry; the cast requires that
      // entry to be a StageDrainProgress.
      progress.setCurrentStage(Stage.DRAIN.name());
      StageDrainProgress drainProgress = (StageDrainProgress) progress.getStageProgress(Stage.DRAIN.name());
      drainProgress.update(status, message);
    } else {
      throw new AutoUpgException(Constants.ERROR1800);
    }
  }

  /**
   * Get oracle autoUpgrade service name.
   *
   * @return service name
   */
  public static String getOracleAutoUpgradeServiceName(DispatcherHelper dispHelper) {
    // Returns null, not an empty Optional, when no target service is configured.
    return dispHelper.getUc().getTargetService().orElse(null);
  }
}
