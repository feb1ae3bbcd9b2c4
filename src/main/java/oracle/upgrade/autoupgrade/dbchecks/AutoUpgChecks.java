package oracle.upgrade.autoupgrade.dbchecks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FixupParser;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.JobProgress;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs a job's check and fixup stages through its DBUpgradeInspector. A check stage writes, in
 * the stage's folder of the job, the checklist (the failed checks, in the form FixupParser reads
 * and a user edits to choose the fixups) and a readable report; a fixup stage runs the
 * checklist's fixups and lists the failed ones, which the next run replays.
 */
public class AutoUpgChecks {
    private static final String LINE = "==========================================";
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final DBUpgradeInspector inspector;
    private final Properties texts = new Properties();
    /**
     * The checks that failed in the last run of runChecks, by container.
     */
    private Map<String, List<CheckResult>> failedChecks = new TreeMap<>();

    public AutoUpgChecks(UpgradeConfig uc, UpgLogger logger, JobProgress progress) throws IOException {
        this.uc = uc;
        this.logger = logger;
        this.inspector = new DBUIBuilder(uc, logger, progress).build();
        try (InputStream in = new ResourceFinder("common/checks/text.properties").getResourceAsStream()) {
            texts.load(in);
        }
    }

    /**
     * Runs the stage's checks, but those the config's checklist marks _SKIP.
     *
     * @return the report's path
     */
    public String runChecks(Stage stage) throws IOException, InterruptedException {
        Files.createDirectories(Paths.get(base(stage)).getParent());
        Map<String, List<FxEntry>> skips = uc.getCheckList().equals("N/A") ? new TreeMap<>()
                : new FixupParser(logger, uc, AutoUpgMain.settings.getDepMode()).parse(stage, uc.getCheckList(), base(stage), false);
        failedChecks = new TreeMap<>(inspector.executeChecks(skips, stage));
        StringBuilder checklist = new StringBuilder("[dbname]          [" + uc.getDbName() + "]\n");
        StringBuilder report = new StringBuilder(LINE + "\n" + uc.getDbName() + " " + stage + " report, target "
                + uc.getTargetVersion() + "\n" + LINE + "\n");
        for (Map.Entry<String, List<CheckResult>> con : failedChecks.entrySet()) {
            checklist.append(LINE).append("\n[container]          [").append(con.getKey()).append("]\n").append(LINE).append("\n");
            report.append("\nContainer ").append(con.getKey()).append("\n");
            for (CheckResult cr : con.getValue()) {
                String fixup = cr.isFixable() ? "YES" : "NO";
                checklist.append("[checkname]          ").append(cr.getCheckName()).append("\n")
                        .append("[stage]              ").append(cr.getStage()).append("\n")
                        .append("[fixup_available]    ").append(fixup).append("\n")
                        .append("[runfix]             ").append(cr.isFixable() ? "YES" : "N/A").append("\n")
                        .append("[severity]           ").append(cr.getSeverity()).append("\n")
                        .append("----------------------------------------------------\n");
                report.append("  ").append(cr.getCheckName()).append(" [").append(cr.getSeverity())
                        .append("] fixup available: ").append(fixup).append("\n")
                        .append("    Rule:    ").append(text(cr, "RULE")).append("\n")
                        .append("    Found:   ").append(text(cr, "MESSAGE")).append("\n")
                        .append("    Action:  ").append(text(cr, "ACTION")).append("\n");
            }
        }
        List<ResultGear> notRun = inspector.getChecksWithRuntimeErrors();
        if (failedChecks.isEmpty() && notRun.isEmpty()) {
            report.append("\nEvery check passed.\n");
        }
        if (!notRun.isEmpty()) {
            report.append("\nChecks that could not run:\n");
            for (ResultGear rg : notRun) {
                report.append("  ").append(rg.getConName()).append(" ").append(rg.getResult().getCheckName())
                        .append(": ").append(rg.getErrorMessage()).append("\n");
            }
        }
        Files.write(Paths.get(checklistFile(stage)), checklist.toString().getBytes(StandardCharsets.UTF_8));
        String reportFile = base(stage) + suffix(stage);
        Files.write(Paths.get(reportFile), report.toString().getBytes(StandardCharsets.UTF_8));
        logger.info(stage + " report " + reportFile + System.lineSeparator() + report);
        return reportFile;
    }

    /**
     * Runs the stage's checks again, when its checklist lists a check of ERROR severity, so that
     * what the fixups or the user mended passes.
     *
     * @return the checks of ERROR severity that still fail, by container
     */
    public Map<String, List<String>> failingErrorChecks(Stage stage) throws IOException, InterruptedException {
        Map<String, List<String>> errors = new TreeMap<>();
        if (Files.readString(Paths.get(checklistFile(stage))).contains("[severity]           " + Check.Severity.ERROR)) {
            runChecks(stage);
            failedChecks.forEach((con, results) -> results.stream().filter(cr -> cr.getSeverity().equals(Check.Severity.ERROR.name()))
                    .forEach(cr -> errors.computeIfAbsent(con, c -> new ArrayList<>()).add(cr.getCheckName())));
        }
        return errors;
    }

    /**
     * Runs the fixups that the checklist (the config's checklist, or the one the checks wrote)
     * asks for, or only the failed ones of the last run when there are any.
     *
     * @return the fixups that failed, by container
     */
    public Map<String, List<String>> runFixups(Stage stage) throws IOException, InterruptedException {
        Files.createDirectories(Paths.get(uc.path(Directories.TEMP_DIR.name())));
        String checklist = uc.getCheckList().equals("N/A") ? checklistFile(stage) : uc.getCheckList();
        Map<String, List<FxEntry>> fixups = new FixupParser(logger, uc, AutoUpgMain.settings.getDepMode())
                .parse(stage, checklist, base(stage), false);
        inspector.executeFixups(fixups, stage);
        Map<String, List<String>> failed = inspector.getFixupsWithRuntimeErrors();
        List<String> lines = new ArrayList<>();
        failed.forEach((con, checks) -> checks.forEach(check -> lines.add(con + "," + check)));
        if (!lines.isEmpty()) {
            Files.write(Paths.get(base(stage) + "_failedfixups" + suffix(stage)), lines, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return failed;
    }

    /**
     * @return the start of the names of the stage's files: the checks' folder of the stage and the
     * database
     */
    private String base(Stage stage) {
        return uc.path((stage.isPost() ? Directories.POSTCHECKS_DIR : Directories.PRECHECKS_DIR).name())
                + File.separator + uc.getDbName().toLowerCase();
    }

    private static String suffix(Stage stage) {
        return stage.isPost() ? "_postupgrade.log" : "_preupgrade.log";
    }

    private String checklistFile(Stage stage) {
        return base(stage) + "_checklist.cfg";
    }

    private String text(CheckResult cr, String part) {
        MessageFormat text = new MessageFormat(texts.getProperty(cr.getCheckName() + "." + part, "N/A"));
        // a value the check did not give reads N/A
        String[] values = Arrays.copyOf(cr.getValues(), Math.max(cr.getValues().length, text.getFormatsByArgumentIndex().length));
        Arrays.fill(values, cr.getValues().length, values.length, "N/A");
        return text.format(values);
    }
}
