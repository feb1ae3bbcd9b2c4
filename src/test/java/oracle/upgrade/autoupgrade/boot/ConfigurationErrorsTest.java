/*
 * Runs the command line against a config and checks that each bad setting, database state or home
 * ends the run with exit code 1 and an error text naming the problem. Before every test, setUp
 * calls twoDatabases in a fresh temporary folder. Each test then changes one thing, either through
 * extra config lines passed to config or through a database status set with db, and runs. Each
 * assertTrue passes s.err as its message, so a failure shows the whole error text.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mistakes in a config or a database that stop a run, each with its own message.
 */
public class ConfigurationErrorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandIn s;

    @Before
    public void setUp() throws Exception {
        s = new StandIn(tmp.getRoot().toPath());
        s.twoDatabases();
    }

    @Test
    public void aDatabaseThatIsDownStopsTheRun() throws Exception {
        // With DB12 set to CLOSED, analyze must fail with CON-4000 and name upg1, the entry that
        // DB12 belongs to.
        s.db("DB12", "CLOSED");
        assertEquals(1, s.run("-config", s.config(), "-mode", "analyze"));
        assertTrue(s.err, s.err.contains("CON-4000") && s.err.contains("upg1"));
    }

    @Test
    public void upgradeModeWantsTheDatabaseOpenInUpgradeMode() throws Exception {
        // Nothing is changed here, so upgrade mode fails on the databases as set up, with CON-4001
        // naming OPEN_MIGRATE as the open mode it needs.
        assertEquals(1, s.run("-config", s.config(), "-mode", "upgrade"));
        assertTrue(s.err, s.err.contains("CON-4001") && s.err.contains("OPEN_MIGRATE"));
    }

    @Test
    public void aPdbThatDoesNotExistStopsTheRun() throws Exception {
        // Naming PDB9 as upg2's PDB must fail with that name in the error.
        assertEquals(1, s.run("-config", s.config("upg2.pdbs=PDB9"), "-mode", "analyze"));
        assertTrue(s.err, s.err.contains("PDB9"));
    }

    @Test
    public void aMissingRequiredParameterStopsTheRun() throws Exception {
        // A third entry that gives only a sid must fail, and the error must name upg3.source_home
        // as the missing parameter.
        assertEquals(1, s.run("-config", s.config("upg3.sid=X"), "-mode", "analyze"));
        assertTrue(s.err, s.err.contains("upg3.source_home"));
    }

    @Test
    public void anUnknownModeIsRefused() throws Exception {
        assertEquals(1, s.run("-config", s.config(), "-mode", "nosuch"));
        // This compares the exact text, including the trailing newline, so any change to the
        // wording breaks the test.
        assertEquals("Unknown mode nosuch: use -mode with analyze, fixups, deploy or upgrade\n", s.err);
    }

    @Test
    public void aHomeWithoutToolsStopsTheRun() throws Exception {
        // target_home points to a new empty folder, which has none of the tools a home needs.
        assertEquals(1, s.run("-config", s.config("upg1.target_home=" + tmp.newFolder("empty")), "-mode", "analyze"));
        assertTrue(s.err, s.err.contains("upg1") && s.err.contains("target_home"));
    }

    @Test
    public void aPendingPlugInViolationInTheCdbFailsItsRule() throws Exception {
        // The violation row's fields are separated by ':_:' in the reply but are expected in the
        // error joined by '|', as in PDB1|Missing patch 123.
        s.twoDatabases("match: FROM SYS.PDB_PLUG_IN_VIOLATIONS\ncontainer: CDB$ROOT\nPDB1:_:Missing patch 123");
        assertEquals(1, s.run("-config", s.config(), "-mode", "analyze"));
        assertTrue(s.err, s.err.contains("PDB1|Missing patch 123"));
    }

    @Test
    public void anOlderTargetFailsItsRuleAndTheSameVersionOnlyWithATargetCdb() throws Exception {
        assertEquals(1, s.run("-config", s.config("upg1.target_version=12.1.0.2"), "-mode", "analyze"));
        assertTrue(s.err, s.err.contains("DB12") && s.err.contains("12.1.0.2"));
        assertEquals(1, s.run("-config", s.config("upg1.target_version=12.2.0.1.0"), "-mode", "analyze"));
        s.db("CDB19", "CLOSED");
        assertEquals(s.err, 0, s.run("-config", s.config("upg1.target_version=12.2.0.1.0", "upg1.target_cdb=CDB19"),
                "-mode", "analyze"));
    }

    @Test
    public void aCdbCannotBecomeAPdb() throws Exception {
        // Pointing upg2, the entry for the CDB CDB1, at the CDB CDB19 must fail and name both.
        s.db("CDB19", "CLOSED");
        assertEquals(1, s.run("-config", s.config("upg2.target_cdb=CDB19"), "-mode", "analyze"));
        assertTrue(s.err, s.err.contains("CDB1") && s.err.contains("CDB19"));
    }

    @Test
    public void deployChecksTheTargetHomesSqlplusStartsCleanly() throws Exception {
        // A glogin.sql in the target home's sqlplus/admin folder makes deploy fail, with the file
        // named in the error.
        java.nio.file.Path glogin = java.nio.file.Files.createDirectories(java.nio.file.Path.of(s.h19, "sqlplus", "admin"));
        java.nio.file.Files.writeString(glogin.resolve("glogin.sql"), "select 1 from dual;\n");
        assertEquals(1, s.run("-config", s.config(), "-mode", "deploy"));
        assertTrue(s.err, s.err.contains("glogin.sql"));
    }
}
