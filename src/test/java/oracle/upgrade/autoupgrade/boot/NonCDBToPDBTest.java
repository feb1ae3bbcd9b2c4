/*
 * Runs deploy with target_cdb for the non-CDB DB12 and checks which stages and non-CDB to PDB
 * tasks each case runs. The checks read the job log, the generated SQL and XML, the target CDB's
 * SQL log and the state files. noncdb sets DB12's home and version, and cdb sets up a running CDB
 * with an open PDB1; the versions handed to them pick the case. Later runs with the same config
 * are checked to resume or to start over. The job log keeps every run, so counts in it compare
 * runs.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploy with target_cdb: the non-CDB DB12 becomes a PDB of a running CDB, after the upgrade
 * (noncdb2pdb), without one (sameverpdb) or before it (noncdb20).
 */
public class NonCDBToPDBTest {
    /**
     * This rule is shared by DB12 and by each CDB built here.
     */
    private static final String PASS = "match: dbms_output\nSUCCESS";
    /** A SQL patch one, ignored between the same versions, and one that counts. */
    private static final String VIOLATIONS = "match: from PDB_PLUG_IN_VIOLATIONS\n"
            + "DB12:_:SQL Patch:_:ERROR:_:0:_:1:_:Patch 123 not installed:_:PENDING:_:Apply it:_:3:_:\n"
            + "DB12:_:Parameter:_:ERROR:_:0:_:1:_:CDB parameter memory_target mismatch:_:PENDING:_:Fix it:_:3:_:";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandIn s;
    private Path logs;

    @Before
    public void setUp() throws Exception {
        s = new StandIn(tmp.getRoot().toPath());
        logs = s.dir.resolve("logs");
    }

    /**
     * The non-CDB DB12, whose checks pass, running from home at version.
     */
    private void noncdb(String home, String version) throws Exception {
        s.db("DB12", "OPEN", "match: select db_unique_name from sys.v$database\nDB12", "match: select cdb from sys.v$database\nNO",
                "match: upper(trim(EDITION))\nEE", "match: from sys.v$parameter where isdefault\nprocesses=300", PASS);
        // This overwrites the whole state file, so a second call resets DB12's status, version and
        // home rather than adding to them.
        Files.writeString(db("DB12", "state"), "status=OPEN\nversion=" + version + "\nhome=" + home + "\n");
    }

    /**
     * A running CDB with an open PDB1, started from home; the rules given come first.
     */
    private void cdb(String sid, String home, String version, String... rules) throws Exception {
        // Stream.concat puts the caller's rules before the defaults, and toArray turns them into
        // the varargs array that db takes.
        s.db(sid, "OPEN", Stream.concat(Stream.of(rules), Stream.of("match: select db_unique_name from sys.v$database\n" + sid,
                "match: select cdb from sys.v$database\nYES", "match: upper(trim(EDITION))\nEE",
                "match: from sys.v$containers where con_id > 1\n3:_:PDB1:_:NO:_:NO:_:NO:_:N/A:_:NO", PASS)).toArray(String[]::new));
        // pdb.PDB1=OPEN marks the PDB already there. Each new PDB is checked as another
        // pdb.<name>=OPEN line.
        Files.writeString(db(sid, "state"), "status=OPEN\nversion=" + version + "\nhome=" + home + "\npdb.PDB1=OPEN\n");
    }

    private String config(String source, String target, String cdb, String... more) throws Exception {
        // Each call rewrites the same n.cfg, so calling this again replaces the earlier config.
        Path cfg = s.dir.resolve("n.cfg");
        // With no extra lines, joining the empty array gives "", so the file ends with a blank
        // line after target_cdb.
        Files.writeString(cfg, String.join("\n", "global.autoupg_log_dir=" + logs, "global.target_home=" + target,
                "upg1.sid=DB12", "upg1.source_home=" + source, "upg1.target_cdb=" + cdb, String.join("\n", more)) + "\n");
        return cfg.toString();
    }

    private Path db(String sid, String file) {
        return s.dir.resolve("dbs").resolve(sid).resolve(file);
    }

    private String read(Path file) throws Exception {
        return Files.readString(file);
    }

    /**
     * The job's log, of every run.
     */
    private String jobLogs() throws Exception {
        // DB12 runs as job 100, and this log collects every run of that job.
        return read(logs.resolve("DB12/100/autoupgrade_db12.log"));
    }

    private static int count(String text, String part) {
        // Counts occurrences as the pieces of a split with limit -1, minus one.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void deployUpgradesTheNonCDBAndMakesItAnOpenPDBOfTheTargetCDB() throws Exception {
        // A 12.2 source on h12 and a 19.3 target on h19 give the case that upgrades first and
        // plugs in after.
        noncdb(s.h12, "12.2.0.1.0");
        cdb("CDB19", s.h19, "19.3.0.0.0");
        // target_pdb_name names the new PDB NEWPDB instead of DB12.
        assertEquals(s.out + s.err, 0, s.run("-config", config(s.h12, s.h19, "CDB19", "upg1.target_pdb_name=NEWPDB"), "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) finished NONCDBTOPDB: The database is now the PDB NEWPDB of CDB19\n"));
        String log = jobLogs();
        // The order of the stage lines proves that the upgrade and the post-upgrade come before
        // the plug-in.
        assertTrue(log, log.indexOf("stage DBUPGRADE") < log.indexOf("stage POSTUPGRADE")
                && log.indexOf("stage POSTUPGRADE") < log.indexOf("stage NONCDBTOPDB"));
        // StartDB and DropGRP lead this list; the same-version list below lacks them.
        assertTrue(log, log.contains("Non-CDB to PDB tasks to run: StartDB,DropGRP,QuickPluginCompatibility,PerformDescribe,"
                + "CheckPluginCompatibility,CreatePluggableDatabase,OratabEntryRemoval,NonCDBToPDBSQL,WindowServices"));
        // upgraded first, then its restore point dropped, as a PDB cannot be flashed back
        String db12 = read(db("DB12", "state"));
        // After the plug-in, the non-CDB itself is closed at the target version, with no grp.
        // entry left in its state.
        assertTrue(db12, db12.contains("version=19.3.0.0.0") && db12.contains("status=CLOSED") && !db12.contains("grp."));
        assertTrue(read(db("CDB19", "state")), read(db("CDB19", "state")).contains("pdb.NEWPDB=OPEN"));

        String xml = logs.resolve("DB12/100/noncdbtopdb/NEWPDB.xml").toString();
        String createPdb = read(logs.resolve("DB12/100/temp/createpdb_db12.sql"));
        String toPdb = read(logs.resolve("DB12/100/temp/noncdbtopdb_db12.sql"));
        // The generated scripts must carry the PDB name and the XML path as defines, and must run
        // noncdb_to_pdb.sql from the target home inside the new PDB.
        assertTrue(createPdb, createPdb.contains("define pdbName = \"NEWPDB\"") && createPdb.contains("define xmlFilePath = \"" + xml + "\""));
        assertTrue(toPdb, toPdb.contains("alter session set container=\"NEWPDB\"") && toPdb.contains("start " + s.h19 + "/rdbms/admin/noncdb_to_pdb.sql"));
        // The XML describes DB12 at its upgraded version.
        assertTrue(read(Path.of(xml)), read(Path.of(xml)).contains("<database name=\"DB12\" version=\"19.3.0.0.0\"/>"));
        String cdb = s.sqlLog("CDB19");
        // The PDB is created from the XML with NOCOPY and then started in upgrade mode, before its
        // container name is queried.
        assertTrue(cdb, cdb.contains("[CDB$ROOT] create pluggable database \"NEWPDB\" using '" + xml + "' NOCOPY tempfile reuse")
                && cdb.contains("[NEWPDB] startup upgrade\n[NEWPDB] select sys_context('userenv', 'con_name') from dual"));
    }

    @Test
    public void eachDeployOptionRunsItsStagesAndTasksInOrder() throws Exception {
        // sameverpdb: the same versions, no upgrade; the PDB takes the database's name
        noncdb(s.h19, "19.3.0.0.0");
        // With both at 19.3 on h19, no PRECHECKS or DBUPGRADE stage runs, and without
        // target_pdb_name the PDB is named DB12.
        cdb("CDB19", s.h19, "19.3.0.0.0");
        assertEquals(s.out + s.err, 0, s.run("-config", config(s.h19, s.h19, "CDB19"), "-mode", "deploy"));
        String log = jobLogs();
        assertTrue(log, log.contains("Job 100: stage NONCDBTOPDB") && !log.contains("Job 100: stage PRECHECKS")
                && !log.contains("Job 100: stage DBUPGRADE"));
        assertTrue(log, log.contains("Non-CDB to PDB tasks to run: QuickPluginCompatibility,PerformDescribe,"
                + "CheckPluginCompatibility,CreatePluggableDatabase,OratabEntryRemoval,NonCDBToPDBSQL,WindowServices"));
        assertTrue(read(db("CDB19", "state")), read(db("CDB19", "state")).contains("pdb.DB12=OPEN"));

        // noncdb20: a target of 20 or later; the PDB is made in the drain and upgraded as a PDB
        s = new StandIn(tmp.newFolder("n20").toPath());
        // logs must follow the new folder, because jobLogs and the path checks read from it.
        logs = s.dir.resolve("logs");
        String h21 = s.dir.resolve("h21").toString();
        // mkhome must make a 21.3 home at h21 and exit with 0 before CDB21 is set up on it.
        assertEquals(0, new ProcessBuilder(new File("stubs/mkhome").getAbsolutePath(), h21, "21.3.0.0.0").start().waitFor());
        noncdb(s.h12, "12.2.0.1.0");
        cdb("CDB21", h21, "21.3.0.0.0");
        assertEquals(s.out + s.err, 0, s.run("-config", config(s.h12, h21, "CDB21"), "-mode", "deploy"));
        String drain = read(logs.resolve("DB12/100/drain/drain_db12.log"));
        // The lazy (?s).*? with the replacement '$1,' swallows each stretch up to 'Drain step X'
        // and leaves 'X,', so the log becomes a comma list of step names. Text after the last step
        // is left over, which is why startsWith is used.
        assertTrue(drain, drain.replaceAll("(?s).*?Drain step (\\w+)", "$1,").startsWith("TextFileList,QuickPluginCompatibility,"
                + "PerformDescribe,CheckPluginCompatibility,CreatePluggableDatabase,ConfigureNewPDBForUpgrade,OratabEntryRemoval,WindowsWork"));
        // The drain already made the PDB, so only these two tasks remain for NONCDBTOPDB.
        assertTrue(jobLogs(), jobLogs().contains("Non-CDB to PDB tasks to run: NonCDBToPDBSQL,WindowServices"));
        String cdb = s.sqlLog("CDB21");
        int open = cdb.indexOf("[CDB$ROOT] alter pluggable database \"DB12\" open upgrade");
        int upgrade = cdb.indexOf("[DB12] select comp_id, status from sys.dba_registry");
        int toPdb = cdb.indexOf("[DB12] select sys_context('userenv', 'con_name') from dual");
        // In CDB21's SQL log, the PDB is opened in upgrade mode, then upgraded in its own
        // container, then converted. The check open > 0 also rules out a missing line, whose index
        // would be -1.
        assertTrue(cdb, open > 0 && open < upgrade && upgrade < toPdb);
        assertTrue(read(db("CDB21", "state")), read(db("CDB21", "state")).contains("pdb.DB12=OPEN"));
        // The original non-CDB stays closed at 12.2, because the upgrade ran on the PDB.
        assertTrue(read(db("DB12", "state")), read(db("DB12", "state")).contains("status=CLOSED\nversion=12.2.0.1.0"));
    }

    @Test
    public void aPlugInViolationStopsTheJobAndTheNextRunStartsOver() throws Exception {
        // a name already in the target CDB stops the config
        noncdb(s.h19, "19.3.0.0.0");
        // These rules make CHECK_PLUG_COMPATIBILITY answer NO and return both VIOLATIONS rows.
        cdb("CDB19", s.h19, "19.3.0.0.0", "match: CHECK_PLUG_COMPATIBILITY\nNO", VIOLATIONS);
        // Asking for PDB1, which CDB19 already holds, fails with an error naming the CDB, the PDB
        // and DB12.
        assertEquals(1, s.run("-config", config(s.h19, s.h19, "CDB19", "upg1.target_pdb_name=PDB1"), "-mode", "deploy"));
        assertTrue(s.err, s.err.contains("The target CDB CDB19 already has a PDB named PDB1 (for DB12)"));

        // a pending ERROR violation fails the target CDB check of a 12.2 non-CDB, which stops the
        // deploy before the drain
        noncdb(s.h12, "12.2.0.1.0");
        // With the same CDB, a 12.2 DB12 fails TARGET_CDB_COMPATIBILITY in PREFIXUPS. The absence
        // of any shutdown in DB12's log shows the drain never began.
        assertEquals(1, s.run("-config", config(s.h12, s.h19, "CDB19"), "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) FAILED in PREFIXUPS: UPG-1517: Checks of ERROR severity still fail "
                + "after the fixups, so the database is not upgraded: {DB12=[TARGET_CDB_COMPATIBILITY]}"));
        String report = read(logs.resolve("DB12/100/prechecks/db12_preupgrade.log"));
        assertTrue(report, report.contains("TARGET_CDB_COMPATIBILITY [ERROR]") && report.contains("memory_target mismatch"));
        assertFalse(s.sqlLog("DB12"), s.sqlLog("DB12").contains("shutdown"));

        // it stops the job, and one of a SQL patch of the same version does not count
        noncdb(s.h19, "19.3.0.0.0");
        String cfg = config(s.h19, s.h19, "CDB19");
        assertEquals(1, s.run("-config", cfg, "-mode", "deploy"));
        // At the same version the SQL patch row is not counted, so UPG-3003 names only the
        // memory_target row, and CDB19 gets no DB12 PDB.
        assertTrue(s.out, s.out.contains("Job 100 (DB12) FAILED in NONCDBTOPDB: UPG-3003")
                && s.out.contains("can't be plugged into CDB19 as DB12: DB12 3 ERROR PENDING CDB parameter memory_target mismatch")
                && !s.out.contains("Patch 123"));
        assertFalse(read(db("CDB19", "state")), read(db("CDB19", "state")).contains("pdb.DB12"));

        // Turning the NO reply into YES lets the plug-in compatibility check pass.
        Files.writeString(db("CDB19", "rules"), read(db("CDB19", "rules")).replace("\nNO\n", "\nYES\n"));
        assertEquals(s.out + s.err, 0, s.run("-config", cfg, "-mode", "deploy"));
        String log = jobLogs();
        // There are two full task lists, one from the failed run and one from this run, so the job
        // started its tasks over.
        assertEquals(log, 2, count(log, "Non-CDB to PDB tasks to run: QuickPluginCompatibility,"));
        assertTrue(read(db("CDB19", "state")), read(db("CDB19", "state")).contains("pdb.DB12=OPEN"));
    }

    @Test
    public void aFailedNonCDBToPDBScriptResumesWithTheRemainingTasks() throws Exception {
        noncdb(s.h19, "19.3.0.0.0");
        // The container-name query inside DB12 returns ORA-00600, which fails the job in
        // NONCDBTOPDB.
        cdb("CDB19", s.h19, "19.3.0.0.0", "match: sys_context('userenv', 'con_name')\ncontainer: DB12\nORA-00600: internal error code [kpdb]");
        String cfg = config(s.h19, s.h19, "CDB19");
        assertEquals(1, s.run("-config", cfg, "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) FAILED in NONCDBTOPDB: UPG-3005") && s.out.contains("ORA-00600"));

        // Replacing the error with DB12 makes that query return the PDB's name on the rerun.
        Files.writeString(db("CDB19", "rules"), read(db("CDB19", "rules")).replace("ORA-00600: internal error code [kpdb]", "DB12"));
        assertEquals(s.out + s.err, 0, s.run("-config", cfg, "-mode", "deploy"));
        assertTrue(s.out, s.out.contains("Job 100 (DB12) finished NONCDBTOPDB"));
        String log = jobLogs();
        // The rerun lists only the remaining tasks, so the PDB is created once and only the
        // container-name query is repeated.
        assertTrue(log, log.contains("Non-CDB to PDB tasks to run: NonCDBToPDBSQL,WindowServices"));
        String cdb = s.sqlLog("CDB19");
        assertEquals(cdb, 1, count(cdb, "create pluggable database"));
        assertEquals(cdb, 2, count(cdb, "[DB12] select sys_context('userenv', 'con_name')"));
        assertTrue(read(db("CDB19", "state")), read(db("CDB19", "state")).contains("pdb.DB12=OPEN"));
    }
}
