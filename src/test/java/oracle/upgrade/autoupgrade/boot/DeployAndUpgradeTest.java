/*
 * Drives deploy and upgrade runs through the command line and checks what each run leaves behind:
 * SQL logs, database state files, pfiles, network files, the status and progress JSON files, and
 * the output. databases sets up DB12 to answer NO and CDB1 to answer YES to the cdb query, and
 * gives each one extra rule that can make its upgrade fail. actionScript makes shell actions that
 * record where they ran. Two tests run the same command twice, to show that a failed job resumes
 * at its failed stage and that a finished job is only reported.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.upgrade.autoupgrade.postupgrade.Oratab;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Deploy and upgrade modes from the command line, on the stand-in homes and databases.
 */
public class DeployAndUpgradeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandIn s;
    private Path logs;

    @Before
    public void setUp() throws Exception {
        s = new StandIn(tmp.getRoot().toPath());
        // Every log path below resolves from here as <sid>/<job id>/..., with DB12 run as job 100
        // and CDB1 as job 101.
        logs = s.dir.resolve("logs");
    }

    /**
     * The two databases, whose checks pass, with an upgrade error rule of each when given.
     */
    private void databases(String db12Rule, String cdb1Rule, String status) throws Exception {
        // Both databases share these replies. params lists processes and the underscore parameter
        // _fix_control, which the pfile checks in the deploy test look for.
        String pass = "match: dbms_output\nSUCCESS";
        String params = "match: from sys.v$parameter where isdefault\nprocesses=300\n_fix_control=1";
        // The first rule after the status is the caller's, so a test passes '# no error' to leave
        // the upgrade clean or an ORA- reply to break it.
        s.db("DB12", status, db12Rule, "match: select db_unique_name from sys.v$database\nDB12",
                "match: select cdb from sys.v$database\nNO", "match: upper(trim(EDITION))\nEE", params, pass);
        // CDB1 lists PDB1 and PDB2 as containers 3 and 4, but v$pdbs reports only PDB1 as open.
        s.db("CDB1", status, cdb1Rule, "match: select db_unique_name from sys.v$database\nCDB1",
                "match: select cdb from sys.v$database\nYES", "match: upper(trim(EDITION))\nEE",
                "match: from sys.v$containers where con_id > 1\n3:_:PDB1:_:NO:_:NO:_:NO:_:N/A:_:NO\n"
                        + "4:_:PDB2:_:NO:_:NO:_:NO:_:N/A:_:NO",
                "match: select name, open_mode from sys.v$pdbs\nPDB1 READ WRITE", params, pass);
        // The append keeps what the state file already holds. The PDB1=OPEN line lets the deploy
        // test check that a PDB that was open is opened again.
        Files.writeString(s.dir.resolve("dbs/CDB1/state"), "pdb.PDB1=OPEN\n", java.nio.file.StandardOpenOption.APPEND);
    }

    /**
     * @return a user action that logs its database and home, and ends with the code
     */
    private Path actionScript(int code) throws Exception {
        // The script appends "$ORACLE_SID $ORACLE_HOME" to actions.log and exits with code. A test
        // can then read which database and home each action ran in, and can make the action fail
        // by passing a non-zero code.
        Path script = s.dir.resolve("action" + code + ".sh");
        Files.writeString(script, "#!/bin/sh\necho \"$ORACLE_SID $ORACLE_HOME\" >> " + s.dir.resolve("actions.log") + "\nexit " + code + "\n");
        // Without the execute bit, the script could not be run as a program.
        script.toFile().setExecutable(true);
        return script;
    }

    private String state(String sid) throws Exception {
        return Files.readString(s.dir.resolve("dbs").resolve(sid).resolve("state"));
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, count("a;b;", ";") splits into "a", "b" and "" and returns 3 - 1 = 2.
        // Pattern.quote makes characters such as '$' match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void deployTakesBothDatabasesThroughEveryStageToTheTargetHome() throws Exception {
        databases("# no error", "# no error", "OPEN");
        // The add file's processes=500 must reach the during-upgrade pfile, and the del file's
        // processes entry must be gone from the after-upgrade pfile.
        Path add = Files.writeString(s.dir.resolve("add.txt"), "# during the upgrade\nprocesses=500\n");
        Path del = Files.writeString(s.dir.resolve("del.txt"), "processes\n");
        Path action = actionScript(0);
        // The source listener names the source home, so the target's copy must show that path
        // rewritten to the target home.
        Files.writeString(Path.of(s.h12, "network/admin/listener.ora"), "L = (SID_DESC = (ORACLE_HOME = " + s.h12 + "))\n");
        // The source tnsnames pulls in extra.ora through IFILE, while the target already has its
        // own extra.ora and an OTHER entry. This checks that the merge adds DB12 and touches
        // neither of the target's files.
        Files.writeString(Path.of(s.h12, "network/admin/tnsnames.ora"), "DB12 = (DESCRIPTION = (SERVICE_NAME = DB12))\nIFILE="
                + Path.of(s.h12, "network/admin/extra.ora") + "\n");
        Files.writeString(Path.of(s.h12, "network/admin/extra.ora"), "SOURCE_EXTRA = (x)\n");
        Files.writeString(Path.of(s.h19, "network/admin/extra.ora"), "TARGET_EXTRA = (y)\n");
        Files.writeString(Path.of(s.h19, "network/admin/tnsnames.ora"), "OTHER = (DESCRIPTION = (SERVICE_NAME = OTHER))\n");
        // The trailing ' Y' on before_action marks it as critical, which the failing-action test
        // below relies on. upg2 also drops its guaranteed restore point after the upgrade.
        String cfg = s.config("upg1.add_during_upgrade_pfile=" + add, "upg1.del_after_upgrade_pfile=" + del,
                "upg1.remove_underscore_parameters=yes", "upg1.before_action=" + action + " Y",
                "upg1.after_action=" + action, "upg2.drop_grp_after_upgrade=yes");
        // If the exit code is not 0, the message shows all output and errors.
        assertEquals(s.out + s.err, 0, s.run("-config", cfg, "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) finished POSTUPGRADE: The post upgrade actions finished\n")
                && s.out.contains("Job 101 (CDB1) finished POSTUPGRADE"));
        // Exactly two lines are expected: DB12's before action ran with the source home and its
        // after action with the target home, and CDB1 has no actions.
        assertEquals("DB12 " + s.h12 + "\nDB12 " + s.h19 + "\n", Files.readString(s.dir.resolve("actions.log")));
        String listener = Files.readString(Path.of(s.h19, "network/admin/listener.ora"));
        String tns = Files.readString(Path.of(s.h19, "network/admin/tnsnames.ora"));
        assertTrue(listener, listener.contains("ORACLE_HOME = " + s.h19 + ")"));
        assertTrue(tns, tns.contains("OTHER = ") && tns.contains("DB12 = "));
        // the target's own included file is kept, and the merge leaves no temporary file
        assertEquals("TARGET_EXTRA = (y)\n", Files.readString(Path.of(s.h19, "network/admin/extra.ora")));
        assertFalse(Files.exists(Path.of(s.h19, "network/admin/tnsnames.ora.tmp")));

        String during = Files.readString(logs.resolve("DB12/100/temp/during_upgrade_pfile_DB12.ora"));
        String after = Files.readString(logs.resolve("DB12/100/temp/after_upgrade_pfile_DB12.ora"));
        // With remove_underscore_parameters=yes, _fix_control is kept out of both pfiles.
        assertTrue(during, during.contains("*.processes=500") && !during.contains("_fix_control"));
        assertTrue(after, !after.contains("processes") && !after.contains("_fix_control"));
        String db12 = s.sqlLog("DB12");
        // This checks four things in DB12's SQL log: a guaranteed restore point is made; the
        // database shuts down before it starts in upgrade mode with the during-upgrade pfile; an
        // spfile is made from the after-upgrade pfile; and the log ends with a plain restart.
        assertTrue(db12, db12.contains("create restore point AUTOUPGRADE_9212_DB12122010 guarantee flashback database")
                && db12.indexOf("shutdown immediate") < db12.indexOf("startup upgrade pfile='" + logs.resolve("DB12/100/temp/during_upgrade_pfile_DB12.ora"))
                && db12.contains("create spfile from pfile='" + logs.resolve("DB12/100/temp/after_upgrade_pfile_DB12.ora"))
                && db12.endsWith("[CDB$ROOT] shutdown immediate\n[CDB$ROOT] startup\n"));
        // restarted with the spfile
        assertTrue(state("DB12"), state("DB12").contains("status=OPEN\nversion=19.3.0.0.0\n")
                && state("DB12").contains("home=" + s.h19) && !state("DB12").contains("pfile="));

        // the CDB is upgraded container by container (PDB1 is the config's), and the PDB that was
        // open is opened again
        for (String con : new String[]{"cdbroot", "pdb1"}) {
            // Each container has its own catupgrd log ending in 0, and each must reach the last
            // phase.
            String log = Files.readString(logs.resolve("CDB1/101/dbupgrade/catupgrd" + con + "0.log"));
            assertTrue(log, log.contains("Phase [5/5]"));
        }
        // PDB2 is not in the config, so it gets no upgrade log.
        assertFalse(Files.exists(logs.resolve("CDB1/101/dbupgrade/catupgrdpdb20.log")));
        assertTrue(s.sqlLog("CDB1"), s.sqlLog("CDB1").contains("[CDB$ROOT] alter pluggable database PDB1 open")
                && s.sqlLog("CDB1").contains("drop restore point AUTOUPGRADE_9212_CDB1122010") && !state("CDB1").contains("grp."));
        String status = Files.readString(logs.resolve("cfgtoollogs/upgrade/auto/status/status.json"));
        String progress = Files.readString(logs.resolve("cfgtoollogs/upgrade/auto/status/progress.json"));
        assertTrue(status, status.contains("\"dbName\":\"CDB1\",\"stage\":\"POSTUPGRADE\",\"status\":0"));
        // A totalPercentCompleted of 100 appears twice, once for each job.
        assertTrue(progress, progress.contains("\"container\":\"PDB1\",\"operation\":\"COMPILE\",\"progress\":\"utlrp\",\"upgradePercent\":100,\"compilePercent\":100")
                && count(progress, "\"totalPercentCompleted\":100") == 2);
    }

    @Test
    public void oratabNamesTheTargetHomeOnTheDatabaseLineOnly() throws Exception {
        databases("# no error", "# no error", "OPEN");
        // The analyze run fills AutoUpgMain.settings, whose first entry (DB12's) and logger the
        // Oratab step below needs. This run must therefore come first.
        assertEquals(0, s.run("-config", s.config(), "-mode", "analyze"));
        Path oratab = Files.writeString(s.dir.resolve("oratab"), "#DB12:" + s.h12 + ":N\nDB120:" + s.h12 + ":N\nDB12:"
                + s.h12 + ":Y\nCDB1:" + s.h12 + ":N\n");
        Oratab.oratabTesting(oratab, AutoUpgMain.settings.getUpgradeConfigEntries().get(0), AutoUpgMain.settings.getLogger())
                .executeStep();
        // Only the active line whose SID is exactly DB12 takes the target home. The commented
        // #DB12 line, DB120 and CDB1 keep the source home, and every Y/N flag stays as it was.
        assertEquals("#DB12:" + s.h12 + ":N\nDB120:" + s.h12 + ":N\nDB12:" + s.h19 + ":Y\nCDB1:" + s.h12 + ":N\n",
                Files.readString(oratab));
        // an oratab that cannot be read as UTF-8 fails the step
        Files.write(oratab, ("# caf\u00e9\nDB12:" + s.h12 + ":N\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        Oratab step = Oratab.oratabTesting(oratab, AutoUpgMain.settings.getUpgradeConfigEntries().get(0), AutoUpgMain.settings.getLogger());
        try {
            step.executeStep();
            fail();
        } catch (AutoUpgException e) {
            // The step must throw an AutoUpgException whose message starts with UPG-1503, and must
            // report itself as not successful.
            assertTrue(e.getMessage(), e.getMessage().startsWith("UPG-1503") && !step.isSuccessful());
        }
    }

    @Test
    public void upgradeModeWaitsForItsStartTimeAndRunsFromTheDatabaseUpgradeOn() throws Exception {
        // The databases start in OPEN MIGRATE, and the appended home= lines put them on the target
        // home before upgrade mode runs.
        databases("# no error", "# no error", "OPEN MIGRATE");
        for (String sid : new String[]{"DB12", "CDB1"}) {
            Files.writeString(s.dir.resolve("dbs").resolve(sid).resolve("state"), "home=" + s.h19 + "\n",
                    java.nio.file.StandardOpenOption.APPEND);
        }
        // The start time is two seconds ahead, in the dd/MM/yyyy HH:mm:ss form. begin lets the
        // test check that at least 2000 ms passed before the run returned.
        String start = LocalDateTime.now().plusSeconds(2).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        long begin = System.currentTimeMillis();
        assertEquals(s.out + s.err, 0, s.run("-config", s.config("upg1.start_time=" + start), "-mode", "upgrade"));
        assertTrue(s.out, s.out.contains("Job of DB12 waits for its start_time " + start)
                && s.out.contains("Job 100 (DB12) finished POSTUPGRADE") && System.currentTimeMillis() - begin >= 2000);
        String db12 = s.sqlLog("DB12");
        // Upgrade mode starts at the database upgrade, so DB12's SQL log has no restore point and
        // no startup upgrade.
        assertFalse(db12, db12.contains("restore point") || db12.contains("startup upgrade"));
        assertTrue(state("DB12"), state("DB12").contains("version=19.3.0.0.0"));
        assertTrue(Files.exists(logs.resolve("CDB1/101/postchecks/cdb1_postupgrade.log")));
    }

    @Test
    public void anUpgradeErrorStopsTheJobAndTheSameCommandResumesAtTheUpgrade() throws Exception {
        // a fatal error in DB12 stops its script; another error in PDB1 ends CDB1's upgrade as failed
        databases("match: select comp_id, status from sys.dba_registry\nORA-00600: internal error code [kcbz]",
                "match: select count(*) from sys.obj$ where status = 5\ncontainer: PDB1\nORA-00942: table or view does not exist",
                "OPEN");
        // Both runs use the same config, so the second run finds the jobs of the first.
        String cfg = s.config();
        assertEquals(1, s.run("-config", cfg, "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) FAILED in DBUPGRADE: UPG-1601: The database upgrade met a fatal error and was stopped: DB12: ORA-00600")
                && s.out.contains("Job 101 (CDB1) FAILED in DBUPGRADE: UPG-1600: The database upgrade failed: PDB1: ORA-00942"));
        // The failed DB12 stays in OPEN MIGRATE at its source version.
        assertTrue(state("DB12"), state("DB12").contains("status=OPEN MIGRATE\nversion=12.2.0.1.0"));

        for (String sid : new String[]{"DB12", "CDB1"}) {
            Path rules = s.dir.resolve("dbs").resolve(sid).resolve("rules");
            // Each ORA- reply becomes 0, so the rerun meets no error. Since '.' does not match a
            // line break, only the rest of that one line is replaced.
            Files.writeString(rules, Files.readString(rules).replaceAll("ORA-\\d+: .*", "0"));
        }
        assertEquals(s.out + s.err, 0, s.run("-config", cfg, "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) finished POSTUPGRADE") && s.out.contains("Job 101 (CDB1) finished POSTUPGRADE"));
        String db12 = s.sqlLog("DB12");
        // These counts cover both runs. One restore point and one startup upgrade show the rerun
        // did not repeat the earlier stages, while two registry queries show the upgrade itself
        // ran twice.
        assertEquals(db12, 1, count(db12, "create restore point"));
        assertEquals(db12, 1, count(db12, "startup upgrade"));
        assertEquals(db12, 2, count(db12, "select comp_id, status from sys.dba_registry"));
        assertTrue(state("CDB1"), state("CDB1").contains("version=19.3.0.0.0"));
        // the resumed job's progress keeps the stages of the first run
        String progress = Files.readString(logs.resolve("cfgtoollogs/upgrade/auto/status/progress.json"));
        // This cuts out DB12's record, from its dbName up to job 101, so CDB1's stages cannot
        // match. It expects DB12 to come first in the file; otherwise an index is -1 and substring
        // throws.
        progress = progress.substring(progress.indexOf("\"dbName\":\"DB12\""), progress.indexOf("\"jobId\":101"));
        assertTrue(progress, progress.contains("{\"stage\":\"GRP\",\"percentCompleted\":100")
                && progress.contains("\"totalPercentCompleted\":100"));
    }

    @Test
    public void aCriticalBeforeActionThatFailsStopsItsJobUntilItGoesRight() throws Exception {
        databases("# no error", "# no error", "OPEN");
        // Exit code 3 makes this before action fail.
        Path fail = actionScript(3);
        // The global after action adds a single 'after all' line to the same log.
        Path global = Files.writeString(s.dir.resolve("global.sh"), "#!/bin/sh\necho after all >> " + s.dir.resolve("actions.log") + "\n");
        global.toFile().setExecutable(true);
        String cfg = s.config("upg1.before_action=" + fail + " Y", "upg2.before_action=" + fail + " N",
                "upg2.restoration=no", "global.after_action=" + global);
        // upg1's action is critical (Y) and upg2's is not (N), so only DB12's job fails, while
        // CDB1 goes on to POSTUPGRADE.
        assertEquals(1, s.run("-config", cfg, "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) FAILED in PREUPGRADE: UPG-1901: The critical before_action script failed")
                && s.out.contains("Job 101 (CDB1) finished POSTUPGRADE"));
        // Both before actions ran from the source home, and the global after action ran once,
        // last.
        assertEquals("DB12 " + s.h12 + "\nCDB1 " + s.h12 + "\nafter all\n", Files.readString(s.dir.resolve("actions.log")));
        // the job stops before the drain; without restoration, no restore point is made
        assertTrue(s.sqlLog("DB12"), !s.sqlLog("DB12").contains("shutdown") && s.sqlLog("DB12").contains("create restore point"));
        assertFalse(s.sqlLog("CDB1"), s.sqlLog("CDB1").contains("restore point"));
        String progress = Files.readString(logs.resolve("cfgtoollogs/upgrade/auto/status/progress.json"));
        // The failed stage is recorded at 100 percent, with the error as its additionalInfo.
        assertTrue(progress, progress.contains("\"stage\":\"PREUPGRADE\",\"percentCompleted\":100,"
                + "\"additionalInfo\":\"UPG-1901: The critical before_action script failed\""));

        // once the script goes right, the same command resumes the job at PREUPGRADE
        Files.writeString(fail, Files.readString(fail).replace("exit 3", "exit 0"));
        // CDB1 is only reported as already finished. DB12's single restore point, counted across
        // both runs, shows that the resumed PREUPGRADE did not make another.
        assertEquals(s.out + s.err, 0, s.run("-config", cfg, "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) finished POSTUPGRADE") && s.out.contains("Job 101 (CDB1) already finished"));
        assertEquals(s.sqlLog("DB12"), 1, count(s.sqlLog("DB12"), "create restore point"));
    }
}
