/*
 * Reads a checks log, or a leftover list of failed fixups, into a map from container name to the
 * fixup entries to run in a given stage. parse picks the source: if the stage-specific
 * failed-fixups file exists it is replayed and deleted, otherwise the full log is scanned line by
 * line. Both readers pass each entry through addToFixUpList, which applies the deploy mode and the
 * ignore flag. parse finally drops time zone fixups when the configuration turns the time zone
 * upgrade off.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class FixupParser {

    private final Language lang = Language.getInstance();

    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final DeployMode deployMode;
    /**
     * With ignoreFlaggedFixups set outside FIXUPS mode, entries for these check names are logged
     * and left out of the result.
     */
    private List<String> executeInPreUpOnly = Arrays.asList("DEPEND_USR_TABLES", "EM_PRESENT", "EXF_RUL_EXISTS",
            "OLS_SYS_MOVE", "REPCAT_SETUP");
    /**
     * Checked in addToFixUpList; entries named here are added the same way as any other entry.
     */
    private List<String> executeInPostUpOnly = Arrays.asList("AMD_EXISTS", "INVALID_OBJECTS_EXIST");

    public FixupParser(UpgLogger logger, UpgradeConfig uc, DeployMode deployMode) {
        this.logger = logger;
        this.uc = uc;
        this.deployMode = deployMode;
    }


    public Map<String, List<FxEntry>> parse(Stage stage, String logFile, String logPath, boolean ignoreFlaggedFixups)
	    throws IOException {
	boolean runTimeZoneUpg = uc.isRunTimeZoneUpg();
	Map<String, List<FxEntry>> targets = new HashMap<>();
	File log = new File(logFile);
	String failedFixupsLog = "";
	// The main log must be readable even when the failed-fixups file is the one parsed; if it is
	// not, an IOException naming the log is thrown.
	if (log.canRead()) {
	    // For example, a logPath base with PREFIXUPS gives base_failedfixups_preupgrade.log. Any
	    // other stage leaves the name empty, and a File with an empty name does not exist, so the
	    // full log is parsed.
	    if (stage.equals(Stage.PREFIXUPS)) {
		failedFixupsLog = logPath + "_" + "failedfixups" + "_preupgrade" + "." + "log";
	    } else if (stage.equals(Stage.POSTFIXUPS)) {
		failedFixupsLog = logPath + "_" + "failedfixups" + "_postupgrade" + "." + "log";
	    }
	    try {
		File failedFixups = new File(failedFixupsLog);
		if (failedFixups.exists()) {
		    recoverFailedFixups(failedFixupsLog, ignoreFlaggedFixups, targets);
		    // Deleting the file after replay means the next parse for this stage reads the full
		    // log again, unless a new failed-fixups file has been written.
		    failedFixups.delete();
		} else {
		    firstExecutionFixUps(logFile, ignoreFlaggedFixups, targets, stage);
		}
	    } catch (IOException e) {
		// Any read failure is rethrown naming the failed-fixups path, even when the error came
		// from the main log.
		throw new IOException(lang.entxt("FILE_ERRORS", failedFixupsLog));
	    }
	} else {
	    throw new IOException(lang.entxt("FILE_NOT_READABLE", logFile));
	}
	
	// With the time zone upgrade off, OLD_TIME_ZONES_EXIST entries are removed from each container
	// and a warning names that container; containers left empty stay in the map.
	if (!runTimeZoneUpg) {
	    for (Map.Entry<String, List<FxEntry>> entry : targets.entrySet()) {
		String conName = entry.getKey();
		List<FxEntry> fixups = entry.getValue();
		String checkName = "OLD_TIME_ZONES_EXIST";
		if (fixups.stream().anyMatch(fxEntry -> fxEntry.getCheckName().equals(checkName))) {
		    fixups.removeIf(fxEntry -> fxEntry.getCheckName().equals(checkName));
		    logger.warn(lang.entxt("EXCLUDE_TIMEZONE_UPG", checkName, conName),
				lang.txt("EXCLUDE_TIMEZONE_UPG", checkName, conName));
		}
		targets.put(conName, fixups);
	    }
	}
	return targets;
    }

    /**
     * Each line is split on commas as container then check name, and each line gives one minimal
     * entry under that container. A container whose list is still empty is removed when the next
     * line is read, so an empty list for the last container stays.
     */
    private void recoverFailedFixups(final String failedFixupsLog,
                                     final boolean ignoreFlaggedFixups,
                                     final Map<String, List<FxEntry>> targets) throws IOException {

        String sCurrentLine;
	String container = null;
        try(FileReader fileReader = new FileReader(failedFixupsLog);
                BufferedReader bufReader = new BufferedReader(fileReader)) {
            while ((sCurrentLine = bufReader.readLine()) != null) {
                final String[] matches = sCurrentLine.split(",");
                if(container != null && targets.get(container).size() == 0){
                    targets.remove(container);
                }
                container = matches[0];
                    final String checkname = matches[1];
                    final FxEntry fxEntry = FxEntry.newMinimalInstance(checkname);
		    targets.putIfAbsent(container, new ArrayList<>());
		    final List<FxEntry> fixUpList = targets.get(container);
                    addToFixUpList(ignoreFlaggedFixups, fixUpList, fxEntry);
                    targets.put(container, fixUpList);
		}
            }
    }

    /**
     * Scans the log as tagged lines, keeping the latest container, check name, stage,
     * fixup_available, runfix and severity. An entry is added on the first line that matches none
     * of the tags, but only if runfix is set, is not N/A, and the stage suits the requested one.
     */
    private void firstExecutionFixUps(final String logFile,
                                      final boolean ignoreFlaggedFixups,
                                      final Map<String, List<FxEntry>> targets,
                                      final Stage stage)
	    throws IOException {

        // Tags are matched case-insensitively anywhere in a line with find; for example,
        // "[container] [PDB1]" yields PDB1.
        final Pattern containerPattern = Pattern.compile("(?i)\\[\\s*container\\s*]\\s+\\[([\\w_$]+)]\\s*");
        final Pattern checknamePattern = Pattern.compile("(?i)\\[\\s*checkname\\s*]\\s+([\\w_]+)\\s*");
        final Pattern stagePattern = Pattern.compile("(?i)\\[\\s*stage\\s*]\\s+([\\w]+)\\s*");
        final Pattern fixupAvailablePattern = Pattern.compile("(?i)\\[\\s*fixup_available\\s*]\\s+(\\w+)");
        final Pattern runfixPattern = Pattern.compile("(?i)\\[\\s*runfix\\s*]\\s+(!?[\\w/]+)");
        final Pattern severityPattern = Pattern.compile("(?i)\\[\\s*severity\\s*]\\s+([\\w/]+)");
        String sCurrentLine;
        String container = null;
        String checkname = null;
        Stage iStage = null;
        FxRun runFix = null;
        String severity = null;
        boolean fixupAvailable = false;

        try(FileReader fileReader = new FileReader(logFile);
                BufferedReader bufReader = new BufferedReader(fileReader)) {
            while ((sCurrentLine = bufReader.readLine()) != null) {
                Matcher matcher = containerPattern.matcher(sCurrentLine);
                if(matcher.find()){
                    if(container != null && targets.get(container).size() == 0){
                        targets.remove(container);
                    }
                    // A container line starts a fresh list, replacing any earlier list under the
                    // same name, after the previous container is dropped if nothing was added for
                    // it.
                    container = matcher.group(1);
                    targets.put(container, new ArrayList<>());
                    continue;
                }

                matcher = checknamePattern.matcher(sCurrentLine);
                if(matcher.find()){
                    checkname = matcher.group(1);
                    continue;
                }

                matcher = stagePattern.matcher(sCurrentLine);
                if(matcher.find()){
                    // Stage.valueOf needs the exact enum name and throws IllegalArgumentException
                    // otherwise. A pre stage in the file while parsing a post stage, or the
                    // reverse, clears iStage so the pending entry is not added.
                    iStage = Stage.valueOf(matcher.group(1));
                    if (stage.isPre() && iStage.isPost()) {
                        iStage = null;
			continue;
                    } else if (stage.isPost() && iStage.isPre()) {
			iStage = null;
		    }
                    continue;
                }

		matcher = fixupAvailablePattern.matcher(sCurrentLine);
		if (matcher.find()) {
		    fixupAvailable = matcher.group(1).equalsIgnoreCase("YES");
		    continue;
                }

                matcher = runfixPattern.matcher(sCurrentLine);
                if(matcher.find()){
                    // After upper-casing, YES and NO map directly, _SKIP maps to SKIP and N/A to
                    // NOT_AVAILABLE; anything else, such as !YES, becomes NO.
                    final String runFixStr = matcher.group(1).toUpperCase();
                    if(runFixStr.equals(FxRun.NO.name()) || runFixStr.equals(FxRun.YES.name())){
                        runFix = FxRun.valueOf(runFixStr);
                    } else if(runFixStr.equals("_" + FxRun.SKIP.name())) {
                        runFix = FxRun.SKIP;
                    } else if(runFixStr.equals("N/A")) {
                        runFix = FxRun.NOT_AVAILABLE;
                    } else {
                        runFix = FxRun.NO;
                    }
                    continue;
                }

                matcher = severityPattern.matcher(sCurrentLine);
                if(matcher.find()){
                    severity = matcher.group(1);
                    continue;
                }

                // Only fixupAvailable, runFix and iStage are reset after an entry, so a later
                // entry without its own checkname or severity line reuses the previous values.
                if((runFix != null) && (runFix != FxRun.NOT_AVAILABLE) && (iStage != null)){
                    final List<FxEntry> fixUpList = targets.get(container);
                    FxEntry fxEntry = FxEntry.newInstance(checkname, iStage, fixupAvailable, runFix, severity);
                    addToFixUpList(ignoreFlaggedFixups, fixUpList, fxEntry);
                    targets.put(container, fixUpList);
                    fixupAvailable = false;
                    runFix = null;
                    iStage = null;
                }
            }
        }
    }

    /**
     * In FIXUPS deploy mode every entry is kept. Otherwise an entry is logged and dropped only
     * when ignoreFlaggedFixups is set and its check is in executeInPreUpOnly; all others are kept.
     */
    private void addToFixUpList(boolean ignoreFlaggedFixups, List<FxEntry> fixUpList, FxEntry fxEntry) {
        if (deployMode == DeployMode.FIXUPS) {
            fixUpList.add(fxEntry);
        } else if (ignoreFlaggedFixups && executeInPreUpOnly.contains(fxEntry.getCheckName())) {
            logger.info(lang.entxt("FIXUP_NOT_RUN", fxEntry.getCheckName()));
        } else if (executeInPostUpOnly.contains(fxEntry.getCheckName())) {
            fixUpList.add(fxEntry);
        } else {
            fixUpList.add(fxEntry);
        }
    }

}
