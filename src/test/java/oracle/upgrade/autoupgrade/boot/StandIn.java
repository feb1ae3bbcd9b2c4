package oracle.upgrade.autoupgrade.boot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Homes and databases of the stand-in in stubs/, in a folder of the test's, and a run of the
 * program with what it printed.
 */
final class StandIn {
    final Path dir;
    final String h12;
    final String h19;
    String out;
    String err;

    StandIn(Path dir) throws IOException, InterruptedException {
        this.dir = dir;
        this.h12 = home("h12", "12.2.0.1.0");
        this.h19 = home("h19", "19.3.0.0.0");
    }

    private String home(String name, String version) throws IOException, InterruptedException {
        String home = dir.resolve(name).toString();
        Process p = new ProcessBuilder(new File("stubs/mkhome").getAbsolutePath(), home, version).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("mkhome " + home);
        }
        return home;
    }

    /**
     * A database with its instance status and the rules that answer its statements.
     */
    void db(String sid, String status, String... rules) throws IOException {
        Path db = Files.createDirectories(dir.resolve("dbs").resolve(sid));
        Files.writeString(db.resolve("state"), "status=" + status + "\nversion=12.2.0.1.0\n");
        Files.writeString(db.resolve("rules"), String.join("\n\n", rules) + "\n");
    }

    /**
     * A running non-CDB and a running CDB with PDB1 and PDB2.
     */
    void twoDatabases(String... cdbRules) throws IOException {
        db("DB12", "OPEN", "match: select db_unique_name from sys.v$database\nDB12",
                "match: select cdb from sys.v$database\nNO", "match: upper(trim(EDITION))\nEE");
        String[] rules = {"match: select db_unique_name from sys.v$database\nCDB1",
                "match: select cdb from sys.v$database\nYES", "match: upper(trim(EDITION))\nSE2",
                "match: from sys.v$containers where con_id > 1\n3:_:PDB1:_:NO:_:NO:_:NO:_:N/A:_:NO\n"
                        + "4:_:PDB2:_:NO:_:NO:_:NO:_:N/A:_:NO"};
        String[] all = new String[cdbRules.length + rules.length];
        System.arraycopy(cdbRules, 0, all, 0, cdbRules.length);
        System.arraycopy(rules, 0, all, cdbRules.length, rules.length);
        db("CDB1", "OPEN", all);
    }

    /**
     * A config for the two databases; the lines given come first, so they win over the same keys.
     */
    String config(String... more) throws IOException {
        Path cfg = dir.resolve("c.cfg");
        Files.writeString(cfg, String.join("\n", String.join("\n", more), "global.autoupg_log_dir=" + dir.resolve("logs"),
                "global.target_home=" + h19,
                "upg1.sid=DB12", "upg1.source_home=" + h12,
                "upg2.sid=CDB1", "upg2.source_home=" + h12, "upg2.pdbs=PDB1") + "\n");
        return cfg.toString();
    }

    String sqlLog(String sid) throws IOException {
        return Files.readString(dir.resolve("dbs").resolve(sid).resolve("sql.log"));
    }

    /**
     * Runs the program in a JVM of its own, as a user's next command does.
     *
     * @return its exit code
     */
    int runAlone(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AutoUpgMain.class.getName()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        err = out;
        return p.waitFor();
    }

    /**
     * Runs the program as from the command line.
     *
     * @return its exit code
     */
    int run(String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            return AutoUpgMain.run(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = o.toString();
            err = e.toString();
        }
    }
}
