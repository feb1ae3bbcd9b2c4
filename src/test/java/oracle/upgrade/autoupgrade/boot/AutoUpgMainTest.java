/*
 * Runs the command line end to end for help, version, sample files, config parsing, log zipping
 * and resumption. Each test then checks exit codes, printed text, written files and the entries
 * left in AutoUpgMain.settings. Each test gets a fresh temporary folder, and the analyze runs use
 * the DB12 and CDB1 rule set. The asserts on the global settings read them after the run returns,
 * so they reflect the last run in the test.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.UpgradeConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration jobs, run as a user runs them.
 */
public class AutoUpgMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandIn s;

    @Before
    public void setUp() throws Exception {
        s = new StandIn(tmp.getRoot().toPath());
    }

    @Test
    public void helpListsTheOptionsAndABadOptionFails() {
        // Help exits 0 and prints the option list on standard error.
        assertEquals(0, s.run("-help"));
        assertTrue(s.err, s.err.contains("-config_values") && s.err.contains("-restore_on_fail"));
        // An unknown option exits 1, names the option and reprints the option list.
        assertEquals(1, s.run("-config", "x.cfg", "-nosuch"));
        assertTrue(s.err, s.err.contains("-config_values") && s.err.contains("Unrecognized option: -nosuch"));
    }

    @Test
    public void versionPrintsTheBuildLines() {
        assertEquals(0, s.run("-version"));
        assertTrue(s.out, s.out.contains("build.version 1.0") && s.out.contains("build.date"));
        // build.label must not appear among the version lines.
        assertFalse(s.out, s.out.contains("build.label"));
    }

    @Test
    public void sampleConfigIsReadBackOnceItsHomesAndSidsAreEdited() throws Exception {
        // The $ in the folder name must reach the sample's log folder setting literally.
        String cfg = tmp.getRoot() + "/a$b/sample.cfg";
        assertEquals(0, s.run("-create_sample_file", "config", cfg));
        String text = Files.readString(Path.of(cfg));
        assertFalse(text, text.contains("{"));
        assertTrue(text, text.contains("autoupg_log_dir=" + tmp.getRoot() + "/a$b/upg_logs\n"));
        s.twoDatabases();
        // Swaps the sample's two homes and database names for the ones the rules answer for.
        Files.writeString(Path.of(cfg), text.replace("/u01/app/oracle/product/11.2.0/dbhome_1", s.h12)
                .replace("/u01/app/oracle/product/19.1.0/dbhome_1", s.h19)
                .replace("=DB1\n", "=DB12\n").replace("=DB2\n", "=CDB1\n"));
        assertEquals(s.err, 0, s.run("-config", cfg, "-mode", "analyze"));
        // One entry for each database in the sample.
        assertEquals(2, AutoUpgMain.settings.getUpgradeConfigEntries().size());
    }

    @Test
    public void settingsTemplateHoldsEverySettingAndIsUsedWithSettings() throws Exception {
        String settings = tmp.getRoot() + "/settings.cfg";
        assertEquals(0, s.run("-create_sample_file", "settings", settings));
        String text = Files.readString(Path.of(settings));
        // Every SysParameter key appears as name= in the template.
        for (SysParameter p : SysParameter.values()) {
            assertTrue(p.val(), text.contains(p.val() + "="));
        }
        s.twoDatabases();
        // Setting the retries to 3 and reading 3 back shows that -settings is applied.
        Files.writeString(Path.of(settings), text.replaceAll("heartbeat.heartbeat_retries=\\d+", "heartbeat.heartbeat_retries=3"));
        assertEquals(s.err, 0, s.run("-config", s.config(), "-mode", "analyze", "-settings", settings));
        assertEquals(3, AutoUpgMain.settings.sysIntParam(SysParameter.HEARTBEAT_HEARTBEAT_RETRIES));
    }

    @Test
    public void analyzeBuildsOneEntryPerDatabaseFromWhatTheDatabasesAnswer() throws Exception {
        s.twoDatabases();
        assertEquals(s.err, 0, s.run("-config", s.config(), "-mode", "analyze", "-debug"));
        List<UpgradeConfig> ucs = AutoUpgMain.settings.getUpgradeConfigEntries();
        // Entries keep config order, DB12 then CDB1; the versions, CDB flag and edition all come
        // from what the databases answer.
        UpgradeConfig db12 = ucs.get(0);
        UpgradeConfig cdb1 = ucs.get(1);
        assertEquals("DB12", db12.getDbName());
        assertEquals("12.2.0.1.0", db12.getSourceVersion());
        assertEquals("19.3.0.0.0", db12.getTargetVersion());
        assertFalse(db12.isCdb());
        assertEquals(DbEdition.EE, db12.getDbEdition());
        assertTrue(cdb1.isCdb());
        assertEquals(DbEdition.SE, cdb1.getDbEdition());
        assertEquals(List.of("PDB1"), cdb1.getPdbNamesList());
        // targetBase comes out as the temporary folder's base subfolder.
        assertTrue(cdb1.toString(), cdb1.toString().contains("targetBase=" + tmp.getRoot() + "/base"));
        String log = Files.readString(tmp.getRoot().toPath().resolve("logs/cfgtoollogs/upgrade/auto/autoupgrade.log"));
        // With -debug, the log holds the parsed settings, the containers as id:name, and the list
        // of fatal error codes.
        assertTrue(log, log.contains("Settings: mode=ANALYZE") && log.contains("containers=[3:PDB1]")
                && log.contains("fatalErrors=[ORA-00600, ORA-07445, ORA-04031]"));
    }

    @Test
    public void listedPdbsAreMatchedByTheirWholeNames() throws Exception {
        // CDB1 now lists PDB1 (id 3) and PDB12 (id 5), each row joined with :_:.
        s.twoDatabases("match: from sys.v$containers where con_id > 1\n3:_:PDB1:_:NO:_:NO:_:NO:_:N/A:_:NO\n"
                + "5:_:PDB12:_:NO:_:NO:_:NO:_:N/A:_:NO");
        // Asking for PDB12 must select id 5 only, not also PDB1, whose name is a prefix of PDB12.
        assertEquals(s.err, 0, s.run("-config", s.config("upg2.pdbs=PDB12"), "-mode", "analyze", "-debug"));
        String log = Files.readString(tmp.getRoot().toPath().resolve("logs/cfgtoollogs/upgrade/auto/autoupgrade.log"));
        assertTrue(log, log.contains("containers=[5:PDB12]"));
    }

    @Test
    public void configValuesGiveOneDatabase() throws Exception {
        s.twoDatabases();
        // The values are comma-separated key=value pairs; PDB2 after the comma carries no = and is
        // read as a second PDB of pdbs.
        assertEquals(s.err, 0, s.run("-config_values", "autoupg_log_dir=" + tmp.getRoot() + "/logs,sid=CDB1,source_home="
                + s.h12 + ",target_home=" + s.h19 + ",pdbs=PDB1,PDB2", "-mode", "analyze"));
        UpgradeConfig uc = AutoUpgMain.settings.getUpgradeConfigEntries().get(0);
        assertEquals(List.of("PDB1", "PDB2"), uc.getPdbNamesList());
    }

    @Test
    public void zipHoldsTheLogsOfTheGivenDatabases() throws Exception {
        s.twoDatabases();
        String cfg = s.config();
        assertEquals(s.err, 0, s.run("-config", cfg, "-mode", "analyze"));
        Files.createDirectories(tmp.getRoot().toPath().resolve("logs/DB12"));
        Files.writeString(tmp.getRoot().toPath().resolve("logs/DB12/db12.log"), "x");
        Files.createDirectories(tmp.getRoot().toPath().resolve("logs/CDB1"));
        Files.writeString(tmp.getRoot().toPath().resolve("logs/CDB1/cdb1.log"), "x");
        File dest = tmp.newFolder("zips");
        // -sid db12 in lower case still selects DB12.
        assertEquals(s.err, 0, s.run("-config", cfg, "-zip", "-sid", "db12", "-d", dest.getPath()));
        File[] zips = dest.listFiles();
        // One zip for the one database.
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).collect(Collectors.toList());
            assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("auto/autoupgrade.log")));
            assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("DB12/db12.log")));
            // CDB1's log is left out.
            assertFalse(names.toString(), names.stream().anyMatch(n -> n.endsWith("cdb1.log")));
        }
    }

    @Test
    public void aSecondRunResumesAndClearRecoveryDataStartsAfresh() throws Exception {
        s.twoDatabases();
        String cfg = s.config();
        assertEquals(s.err, 0, s.run("-config", cfg, "-mode", "analyze"));
        // The first analyze is a first execution; a repeat run resumes, and -clear_recovery_data
        // makes the next run a first execution again.
        assertTrue(AutoUpgMain.settings.isFirstExecution());
        assertEquals(s.err, 0, s.run("-config", cfg, "-mode", "analyze"));
        assertFalse(AutoUpgMain.settings.isFirstExecution());
        assertEquals(2, AutoUpgMain.settings.getUpgradeConfigEntries().size());
        assertEquals(s.err, 0, s.run("-config", cfg, "-clear_recovery_data"));
        assertEquals(s.err, 0, s.run("-config", cfg, "-mode", "analyze"));
        assertTrue(AutoUpgMain.settings.isFirstExecution());
    }
}
