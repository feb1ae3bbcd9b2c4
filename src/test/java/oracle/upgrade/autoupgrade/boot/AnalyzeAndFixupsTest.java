/*
 * Runs the analyze and fixups modes end to end against DB12, a non-CDB, and CDB1 with PDB1, whose
 * answers to SQL are set by "match:" rule strings before each run. Each test reads what the run
 * leaves under the logs folder: the per-job prechecks logs and checklist, the pfile, the SQL log,
 * and the status and progress JSON files. The fixups test runs twice to show that the second
 * command resumes and repeats only the failed fixups. The other tests vary the checklist, the
 * target version and the container to show which checks and fixups are picked.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analyze and fixups modes, run as a user runs them, on a non-CDB and a CDB.
 */
public class AnalyzeAndFixupsTest {
    /**
     * Ends each database's rule list, after its specific rules.
     */
    private static final String PASS = "match: dbms_output\nSUCCESS";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandIn s;
    private Path logs;

    @Before
    public void setUp() throws Exception {
        s = new StandIn(tmp.getRoot().toPath());
        // Job folders, logs, the pfile and the status folder are all read below this folder.
        logs = tmp.getRoot().toPath().resolve("logs");
    }

    /**
     * DB12 misses fresh dictionary statistics and recovery area space; CDB1's PDB1 blocks Java
     * development and its root cannot read the statistics history.
     */
    private void databases(String statsFixup, String dataFilesBytes) throws Exception {
        // These rules are shared by both databases. CDB1's root answers the statistics history
        // query with ORA-00942, so DICTIONARY_STATS cannot run there. PDB1 answers the Java
        // development query with the versions 12.2.0.1.0 and 19.0.0.0.0.
        s.twoDatabases("match: SYS.DBA_OPTSTAT_OPERATIONS\ncontainer: CDB$ROOT\nORA-00942: table or view does not exist",
                "match: DBMS_JAVA_DEV_TRG\ncontainer: PDB1\n12.2.0.1.0#19.0.0.0.0", PASS);
        // DB12's recovery area answer gives a 10 GB limit (10737418240 bytes), of which 9 GB
        // (9663676416) is used. With 3221225472 bytes (3 GB) of data files, the asserts expect 12
        // GB. statsFixup is the answer to the statistics fixup, and processes=300 is the
        // non-default parameter that the pfile must keep.
        s.db("DB12", "OPEN", "match: select db_unique_name from sys.v$database\nDB12",
                "match: select cdb from sys.v$database\nNO", "match: upper(trim(EDITION))\nEE",
                "match: SYS.DBA_OPTSTAT_OPERATIONS\n12.2.0.1 SQL Tuning Guide",
                "match: GATHER_SCHEMA_STATS\n" + statsFixup,
                "match: select log_mode||'#'||flashback_on\nARCHIVELOG#NO",
                "match: space_limit||'#'||space_used\n" + tmp.getRoot() + "#10737418240#9663676416",
                "match: from sys.v$archive_dest where status = 'VALID'\nLOG_ARCHIVE_DEST_1#USE_DB_RECOVERY_FILE_DEST",
                "match: FROM sys.dba_data_files\n" + dataFilesBytes,
                "match: from sys.v$parameter where isdefault='FALSE'\ndb_name=DB12\nprocesses=300", PASS);
    }

    @Test
    public void analyzeReportsTheFailedChecksOfEachDatabase() throws Exception {
        // These answers let both DB12 fixups succeed.
        databases("OK", "3221225472");
        // DB12's Java test block answers nothing
        Path rules = s.dir.resolve("dbs/DB12/rules");
        // Puts an empty-answer rule ahead of DB12's others, so JAVAVM_STATUS fails with N/A
        // instead of being listed as unable to run.
        Files.writeString(rules, "match: dbms_java.longname\n\n" + Files.readString(rules));
        // Failed checks do not fail analyze mode, so the exit code is still 0.
        assertEquals(s.err, 0, s.run("-config", s.config(), "-mode", "analyze"));
        // Jobs are numbered from 100 in config order.
        assertTrue(s.out, s.out.contains("Job 100 (DB12) finished PRECHECKS") && s.out.contains("Job 101 (CDB1) finished PRECHECKS"));
        String db12 = Files.readString(logs.resolve("DB12/100/prechecks/db12_preupgrade.log"));
        assertTrue(db12, db12.contains("DICTIONARY_STATS [RECOMMEND] fixup available: YES")
                && db12.contains("12.2.0.1 SQL Tuning Guide"));
        assertTrue(db12, db12.contains("MIN_RECOVERY_AREA_SIZE [ERROR]") && db12.contains("10 GB") && db12.contains("12 GB"));
        assertFalse(db12, db12.contains("JVM_MITIGATION_PATCH") || db12.contains("could not run"));
        // The trailing newline checks that nothing follows N/A on that line.
        assertTrue(db12, db12.contains("JAVAVM_STATUS [ERROR]") && db12.contains("failed with code FAILURE: N/A\n"));
        String cdb1 = Files.readString(logs.resolve("CDB1/101/prechecks/cdb1_preupgrade.log"));
        // PDB1's warning carries the version from its rule answer. The root has no section of its
        // own because its failing check errored and is listed under "could not run" instead.
        assertTrue(cdb1, cdb1.contains("Container PDB1\n  JVM_MITIGATION_PATCH [WARNING]") && cdb1.contains("19.0.0.0.0"));
        assertFalse(cdb1, cdb1.contains("Container CDB$ROOT"));
        assertTrue(cdb1, cdb1.contains("could not run:\n  CDB$ROOT DICTIONARY_STATS: ORA-00942"));
        String checklist = Files.readString(logs.resolve("DB12/100/prechecks/db12_checklist.cfg"));
        // A fixable check is written with runfix YES, the value the third test edits.
        assertTrue(checklist, checklist.contains("[container]          [DB12]")
                && checklist.contains("[checkname]          DICTIONARY_STATS\n[stage]              PRECHECKS\n"
                + "[fixup_available]    YES\n[runfix]             YES"));
        String status = Files.readString(logs.resolve("cfgtoollogs/upgrade/auto/status/status.json"));
        String progress = Files.readString(logs.resolve("cfgtoollogs/upgrade/auto/status/progress.json"));
        // Analyze ends with CDB1 at status 0 and its stage fully complete.
        assertTrue(status, status.contains("\"dbName\":\"CDB1\",\"stage\":\"PRECHECKS\",\"status\":0"));
        assertTrue(progress, progress.contains("\"stage\":\"PRECHECKS\",\"percentCompleted\":100"));
    }

    @Test
    public void fixupsRunTheChecklistAndAFailedOneRunsAgainOnTheNextRun() throws Exception {
        // two fixups of DB12 fail: the statistics, and the recovery area that no disk can hold
        databases("ORA-20000: Unable to analyze SYS", "999999999999999999");
        String cfg = s.config();
        // Exit code 1 because DB12 failed, even though CDB1 still finishes.
        assertEquals(1, s.run("-config", cfg, "-mode", "fixups"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) FAILED in PREFIXUPS") && s.out.contains("DICTIONARY_STATS")
                && s.out.contains("MIN_RECOVERY_AREA_SIZE") && s.out.contains("Job 101 (CDB1) finished PREFIXUPS"));
        String pfile = Files.readString(logs.resolve("DB12/100/temp/during_upgrade_pfile_DB12.ora"));
        // The pfile keeps the non-default processes=300 and gets no recovery area size, because
        // that fixup failed.
        assertTrue(pfile, pfile.contains("*.processes=300") && !pfile.contains("db_recovery_file_dest_size"));
        // PDB1's Java fixup runs in PDB1, and its SQL log line starts with [PDB1].
        assertTrue(s.sqlLog("CDB1").contains("[PDB1] declare BEGIN SYS.DBMS_JAVA_DEV.ENABLE"));
        // every fixup that runs counts in its container's total
        Path progress = logs.resolve("cfgtoollogs/upgrade/auto/status/progress.json");
        // DB12 shows 2/2 even though both of its fixups failed.
        assertTrue(Files.readString(progress), Files.readString(progress).contains("\"containers\":{\"DB12\":\"2/2\"}")
                && Files.readString(progress).contains("\"containers\":{\"PDB1\":\"1/1\"}"));

        // the next command, in a JVM of its own, keeps the finished job's status and progress
        s.db("DB12", "OPEN", Files.readString(s.dir.resolve("dbs/DB12/rules")).replace("ORA-20000: Unable to analyze SYS", "OK"));
        assertEquals(1, s.runAlone("-config", cfg, "-mode", "fixups"));
        // Only MIN_RECOVERY_AREA_SIZE still fails, and CDB1 is not run again.
        assertTrue(s.out, s.out.contains("Job 100 (DB12) FAILED in PREFIXUPS: ") && !s.out.contains("DICTIONARY_STATS")
                && s.out.contains("MIN_RECOVERY_AREA_SIZE") && s.out.contains("Job 101 (CDB1) already finished"));
        String sqlLog = s.sqlLog("DB12");
        // A split with limit -1 keeps trailing pieces, so the piece count is occurrences plus one.
        // Two calls in all means the first run's failed call plus the second run's repeat.
        assertEquals(sqlLog, 2, sqlLog.split("GATHER_SCHEMA_STATS\\('SYS'\\)", -1).length - 1);
        String status = Files.readString(logs.resolve("cfgtoollogs/upgrade/auto/status/status.json"));
        // DB12 now holds status 11 in PREFIXUPS, while CDB1 keeps 0.
        assertTrue(status, status.contains("\"dbName\":\"CDB1\",\"stage\":\"PREFIXUPS\",\"status\":0")
                && status.contains("\"dbName\":\"DB12\",\"stage\":\"PREFIXUPS\",\"status\":11"));
        // The resumed CDB1 job reports no containers but still 100 percent.
        assertTrue(Files.readString(progress), Files.readString(progress).contains(
                "\"dbName\":\"CDB1\",\"stage\":\"PREFIXUPS\",\"percentCompleted\":100,\"containers\":{},\"totalPercentCompleted\":100,"));
    }

    @Test
    public void aChecklistEditedToNoOrSkipRunsNeitherTheFixupNorTheCheck() throws Exception {
        databases("OK", "3221225472");
        String cfg = s.config();
        assertEquals(s.err, 0, s.run("-config", cfg, "-mode", "analyze"));
        Path checklist = tmp.getRoot().toPath().resolve("checklist.cfg");
        // Sets only the first runfix in the file to NO; with no GATHER_SCHEMA_STATS in the log
        // afterwards, that entry is the statistics fixup.
        Files.writeString(checklist, Files.readString(logs.resolve("DB12/100/prechecks/db12_checklist.cfg"))
                .replaceFirst("\\[runfix]             YES", "[runfix]             NO"));
        // upg1.checklist points DB12's entry at the edited copy.
        assertEquals(s.err, 0, s.run("-config", s.config("upg1.checklist=" + checklist), "-mode", "fixups"));
        assertFalse(s.sqlLog("DB12").contains("GATHER_SCHEMA_STATS"));
        String pfile = Files.readString(logs.resolve("DB12/100/temp/during_upgrade_pfile_DB12.ora"));
        // The other fixup still runs: 12288M is 12 × 1024 MB, the 12 GB expected above.
        assertTrue(pfile, pfile.contains("db_recovery_file_dest_size=12288M"));
    }

    @Test
    public void checksArePickedByContainerSourceVersionAndChecklist() throws Exception {
        databases("OK", "3221225472");
        // Gives CDB1 the full source version 19.3.0.0.0, placed ahead of its db_unique_name rule.
        s.db("CDB1", "OPEN", Files.readString(s.dir.resolve("dbs/CDB1/rules")).replace("match: select db_unique_name",
                "match: select version_full from sys.v$instance\n19.3.0.0.0\n\nmatch: select db_unique_name"));
        Path checklist = tmp.getRoot().toPath().resolve("checklist.cfg");
        // _SKIP on PDB1's JVM_MITIGATION_PATCH keeps that check from running there, as the pdb1
        // log assert shows.
        Files.writeString(checklist, "[dbname] [CDB1]\n[container] [PDB1]\n[checkname] JVM_MITIGATION_PATCH\n"
                + "[stage] PRECHECKS\n[fixup_available] YES\n[runfix] _SKIP\n[severity] WARNING\n----\n");
        // Target 21.3 applies to CDB1 only; DB12 keeps its own target.
        assertEquals(s.err, 0, s.run("-config", s.config("upg2.target_version=21.3.0.0.0", "upg2.checklist=" + checklist),
                "-mode", "analyze"));
        // the config names upg2 (CDB1) first, so it is job 100
        String root = Files.readString(logs.resolve("CDB1/100/prechecks/prechecks_cdb_root.log"));
        String pdb1 = Files.readString(logs.resolve("CDB1/100/prechecks/prechecks_pdb1.log"));
        String db12 = Files.readString(logs.resolve("DB12/101/prechecks/prechecks_db12.log"));
        // Both checks run in CDB$ROOT, and the pdb1 log holds neither.
        assertTrue(root, root.contains("MIN_RECOVERY_AREA_SIZE in CDB$ROOT") && root.contains("JVM_MITIGATION_PATCH in CDB$ROOT"));
        assertFalse(pdb1, pdb1.contains("MIN_RECOVERY_AREA_SIZE") || pdb1.contains("JVM_MITIGATION_PATCH"));
        // source bounds: below 19 only, below 12.1.0.1 only; target from 20 on
        assertTrue(db12, db12.contains("JOB_TABLE_INTEGRITY in DB12") && !db12.contains("EM_PRESENT"));
        // CDB1's 19.3 source is past JOB_TABLE_INTEGRITY's bound, and DESUPPORT_RAC_ON_SE is
        // absent from the root as well.
        assertFalse(root, root.contains("JOB_TABLE_INTEGRITY") || root.contains("DESUPPORT_RAC_ON_SE"));
        // JAVAVM_JIT_MEMORY comes with CDB1's 21.3 target, so DB12, whose target is 19.3, lacks
        // it.
        assertTrue(root, root.contains("JAVAVM_JIT_MEMORY in CDB$ROOT") && !db12.contains("JAVAVM_JIT_MEMORY"));
    }
}
