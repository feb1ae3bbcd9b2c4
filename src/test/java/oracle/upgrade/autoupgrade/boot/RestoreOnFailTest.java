/*
 * Checks that a job failing in deploy mode is flashed back to its guaranteed restore point, and
 * only when -restore_on_fail is given. Each case creates homes and a DB12 database in a fresh
 * temporary subfolder through StandIn, and writes a DB12-only config with db12. It then runs the
 * program in-process and reads what the run left behind: the printed output, the database's state
 * file, its SQL log and status.json. A test's own rules go ahead of the five fixed answers. The
 * last test changes how the database stands when the job fails: open from both homes, mounted by
 * the source home, or mounted with no restore point.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A failed deploy run with -restore_on_fail, flashed back to the job's guaranteed restore point.
 */
public class RestoreOnFailTest {
    /**
     * An answer to the dba_registry query that carries an ORA error; with it the job is expected
     * to stop in DBUPGRADE with UPG-1601.
     */
    private static final String FATAL = "match: select comp_id, status from sys.dba_registry\nORA-00600: internal error code [kcbz]";
    /**
     * The restore point name that the flashback statement in the SQL log must carry.
     */
    private static final String GRP = "AUTOUPGRADE_9212_DB12122010";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Homes, a running DB12 whose checks pass (answering first with the rules given), and a config
     * of DB12 alone, in a folder of its own.
     */
    private static String db12(StandIn s, String configLine, String... rules) throws Exception {
        // Sized for the caller's rules plus the five fixed answers; passing only FATAL gives six
        // entries, with FATAL at index 0.
        String[] all = new String[rules.length + 5];
        System.arraycopy(rules, 0, all, 0, rules.length);
        System.arraycopy(new String[]{"match: select db_unique_name from sys.v$database\nDB12", "match: select cdb from sys.v$database\nNO",
                "match: upper(trim(EDITION))\nEE", "match: from sys.v$parameter where isdefault\nprocesses=300",
                "match: dbms_output\nSUCCESS"}, 0, all, rules.length, 5);
        s.db("DB12", "OPEN", all);
        // The config lines are joined with newlines, so an empty configLine leaves a blank first
        // line.
        Path cfg = Files.writeString(s.dir.resolve("db12.cfg"), String.join("\n", configLine,
                "global.autoupg_log_dir=" + s.dir.resolve("logs"), "global.target_home=" + s.h19,
                "upg1.sid=DB12", "upg1.source_home=" + s.h12) + "\n");
        return cfg.toString();
    }

    /**
     * Each run gets its own subfolder, so an earlier run's logs and state cannot affect the next
     * one.
     */
    private StandIn standIn(String name) throws Exception {
        return new StandIn(tmp.newFolder(name).toPath());
    }

    /**
     * The file is read again on every call, so it shows what the most recent run wrote.
     */
    private static String state(StandIn s) throws Exception {
        return Files.readString(s.dir.resolve("dbs/DB12/state"));
    }

    private static String status(StandIn s) throws Exception {
        return Files.readString(s.dir.resolve("logs/cfgtoollogs/upgrade/auto/status/status.json"));
    }

    /**
     * A critical before_action script that ends with code 1, after the lines given.
     */
    private static String failingAction(StandIn s, String lines) throws Exception {
        // The lines given run first, and the script then exits with 1 whatever they did.
        Path script = Files.writeString(s.dir.resolve("fail.sh"), "#!/bin/sh\n" + lines + "exit 1\n");
        // The script's path is put in the config, so it has to be executable to be launched.
        script.toFile().setExecutable(true);
        return "upg1.before_action=" + script + " Y";
    }

    /**
     * Script lines that leave DB12 mounted by the source home, at the target version.
     */
    private static String mountedFromSource(StandIn s) {
        Path state = s.dir.resolve("dbs/DB12/state");
        // The sed call rewrites the status and version lines in place, and the echo adds a home
        // line; DB12 then reads MOUNTED at 19.3.0.0.0 from h12.
        return "sed -i 's/^status=.*/status=MOUNTED/; s/^version=.*/version=19.3.0.0.0/' " + state + "\necho home=" + s.h12 + " >> " + state + "\n";
    }

    @Test
    public void aFatalUpgradeErrorIsFlashedBackToTheSourceOnlyWithRestoreOnFail() throws Exception {
        StandIn s = standIn("without");
        // Without the flag the failure exits with 1 and nothing is restored.
        assertEquals(1, s.run("-config", db12(s, "", FATAL), "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) FAILED in DBUPGRADE: UPG-1601"));
        // Left unrestored, the database stays in OPEN MIGRATE at its old version, recorded under
        // the target home.
        assertTrue(state(s), state(s).startsWith("status=OPEN MIGRATE\nversion=12.2.0.1.0\n") && state(s).contains("home=" + s.h19));
        assertFalse(s.sqlLog("DB12"), s.sqlLog("DB12").contains("flashback database to"));
        assertFalse(status(s), status(s).contains("GRPRESTORE"));

        s = standIn("with");
        assertEquals(1, s.run("-config", db12(s, "", FATAL), "-mode", "deploy", "-restore_on_fail"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) failed (UPG-1601: The database upgrade met a fatal error and was stopped: "
                + "DB12: ORA-00600: internal error code [kcbz]) and was restored to its guaranteed restore point"));
        assertTrue(state(s), state(s).startsWith("status=OPEN\nversion=12.2.0.1.0\n") && state(s).contains("home=" + s.h12));
        String sql = s.sqlLog("DB12");
        // This is the pfile saved under the job's temp folder before the upgrade; the restore
        // mounts with it.
        int mount = sql.indexOf("startup mount pfile='" + s.dir.resolve("logs/DB12/100/temp/before_upgrade_pfile_DB12.ora"));
        int flashback = sql.indexOf("[CDB$ROOT] flashback database to restore point " + GRP);
        // The order required is upgrade start, mount with the saved pfile, flashback, then open
        // with resetlogs.
        assertTrue(sql, sql.indexOf("startup upgrade") < mount && mount < flashback && flashback < sql.indexOf("alter database open resetlogs"));
        assertTrue(status(s), status(s).contains("\"dbName\":\"DB12\",\"stage\":\"GRPRESTORE\",\"status\":0")
                && status(s).contains("\"reason\":\"RESTORED\""));
    }

    @Test
    public void aJobWhoseRestorePointWasDroppedIsNotRestoredAndResumesWithoutDroppingItAgain() throws Exception {
        StandIn s = standIn("dropped");
        // The failing create spfile answer makes POSTUPGRADE fail after drop_grp_after_upgrade has
        // already removed the restore point.
        String cfg = db12(s, "upg1.drop_grp_after_upgrade=yes", "match: create spfile\nORA-01078: failure in processing system parameters");
        assertEquals(1, s.run("-config", cfg, "-mode", "deploy", "-restore_on_fail"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) FAILED in POSTUPGRADE: UPG-1509"));
        // With the restore point gone, the restore neither mounts nor flashes back, so DB12 stays
        // open at 19.3 under h19.
        assertFalse(s.sqlLog("DB12"), s.sqlLog("DB12").contains("startup mount") || s.sqlLog("DB12").contains("flashback database to"));
        assertTrue(state(s), state(s).startsWith("status=OPEN\nversion=19.3.0.0.0\n") && state(s).contains("home=" + s.h19));

        Path rules = s.dir.resolve("dbs/DB12/rules");
        // The rules file is changed so that create spfile now succeeds, and the next run resumes
        // job 100 from POSTUPGRADE.
        Files.writeString(rules, Files.readString(rules).replace("ORA-01078: failure in processing system parameters", "File created."));
        assertEquals(s.out, 0, s.run("-config", cfg, "-mode", "deploy", "-restore_on_fail"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) finished POSTUPGRADE"));
        // The -1 limit keeps trailing empty pieces, so pieces minus one counts the occurrences; a
        // single drop gives 2 pieces, which is 1.
        assertEquals(s.sqlLog("DB12"), 1, s.sqlLog("DB12").split("drop restore point", -1).length - 1);
    }

    @Test
    public void theRestoreFollowsTheDatabaseStateAtItsStartAndNeedsTheRestorePoint() throws Exception {
        // a job failing in PREUPGRADE leaves DB12 running with no owning home: both homes find it open
        StandIn s = standIn("bothOpen");
        // A script with no lines leaves DB12 as it was when the job failed.
        assertEquals(1, s.run("-config", db12(s, failingAction(s, "")), "-mode", "deploy", "-restore_on_fail"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) failed (UPG-1901: The critical before_action script failed")
                && s.out.contains("could not be restored: Job 100: DB12 runs from both homes; one of them must be down before a restore"));
        assertFalse(s.sqlLog("DB12"), s.sqlLog("DB12").contains("shutdown") || s.sqlLog("DB12").contains("flashback database to"));
        // The restore that failed is recorded as stage GRPRESTORE with status 11.
        assertTrue(status(s), status(s).contains("\"stage\":\"GRPRESTORE\",\"status\":11") && status(s).contains("\"reason\":\"RESTORE FAILED\""));

        // the source home's instance left mounted is flashed back without a new mount, then opened with the pfile
        s = standIn("mounted");
        assertEquals(1, s.run("-config", db12(s, failingAction(s, mountedFromSource(s))), "-mode", "deploy", "-restore_on_fail"));
        assertTrue(s.out, s.out.contains("and was restored to its guaranteed restore point"));
        assertFalse(s.sqlLog("DB12"), s.sqlLog("DB12").contains("startup mount") || s.sqlLog("DB12").contains("shutdown"));
        assertTrue(s.sqlLog("DB12"), s.sqlLog("DB12").contains("flashback database to restore point " + GRP));
        assertTrue(state(s), state(s).startsWith("status=OPEN\nversion=12.2.0.1.0\n")
                && state(s).contains("home=" + s.h12 + "\npfile=" + s.dir.resolve("logs/DB12/100/temp/before_upgrade_pfile_DB12.ora")));

        // the same, with no restore point of the job's name to flash back to
        s = standIn("noGrp");
        // The restore point query answers 0, so no point with the job's name exists.
        String cfg = db12(s, failingAction(s, mountedFromSource(s)), "match: select count(*) from sys.v$restore_point\n0");
        assertEquals(1, s.run("-config", cfg, "-mode", "deploy", "-restore_on_fail"));
        assertTrue(s.out, s.out.contains("could not be restored: Job 100 [DB12]: the guaranteed restore point does not exist"));
        assertFalse(s.sqlLog("DB12"), s.sqlLog("DB12").contains("flashback database to"));
        // The state keeps the MOUNTED status that the script left.
        assertTrue(state(s), state(s).startsWith("status=MOUNTED\n"));
        assertTrue(status(s), status(s).contains("\"reason\":\"RESTORE FAILED\"") && status(s).contains("the guaranteed restore point does not exist"));
    }
}
