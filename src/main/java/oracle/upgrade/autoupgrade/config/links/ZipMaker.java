/*
 * Gathers logs into one zip when -zip is set, and otherwise passes the gear straight on. It needs
 * the global logs folder, the logs base and the user config path from GlobalConstants. It reads
 * the user config itself to find each database's sid and log folder. Its roots are the global logs
 * plus one folder per database, filtered by -sid when that is given. It ends the run with
 * BootStopRequest, so no later link runs.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.commons.lang.Language;

import org.apache.commons.cli.CommandLine;

/**
 * With -zip, writes the global logs and the logs of each database of the config (or of the -sid
 * ones) into one zip in the -d folder (the working folder by default), and ends the run.
 */
public final class ZipMaker extends CLILink {
    /**
     * Each "prefix.sid=" line adds at most one database folder.
     */
    private static final Pattern SID_LINE = Pattern.compile("^\\s*(\\w+)\\.sid\\s*=");
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {
        if (!gear.isZip()) {
            nextLink(gear);
            return;
        }
        CommandLine cli = gear.getOptionsList();
        // The -sid value is upper-cased and split on commas with any blanks around them, and
        // config sids are upper-cased too, so case does not matter. For example "-sid db1, db2"
        // gives DB1 and DB2.
        List<String> sids = cli.hasOption(CliOption.SID.val())
                ? Arrays.asList(cli.getOptionValue(CliOption.SID.val()).toUpperCase().split("\\s*,\\s*"))
                : null;
        List<Path> roots = new ArrayList<>();
        roots.add(Paths.get(gear.getGlobalLogsBase()));
        try {
            FileParser parser = FileParser.newInstance(gear.getUserConfigFile());
            for (String line : parser.getLines()) {
                Matcher m = SID_LINE.matcher(line);
                if (!m.find()) {
                    continue;
                }
                String sid = parser.getPropertyValue(m.group(1), ConfigParameters.sid.getName());
                String logDir = parser.getPropertyValue(m.group(1), ConfigParameters.logsDirectory.getName());
                if (sids == null || sids.contains(sid.toUpperCase())) {
                    // Without a logs folder for the database, the logs base is used, so sid DB1
                    // with base /u01/logs gives /u01/logs/DB1.
                    roots.add(Paths.get(logDir == null ? gear.getLogsBase() : logDir, sid));
                }
            }
            // The name carries local time to the second. newOutputStream with no options truncates
            // an existing file, so a zip made in the same second to the same folder is
            // overwritten.
            String name = "autoupgrade_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".zip";
            Path zip = Paths.get(cli.getOptionValue(CliOption.ZIP_DESTINATION.val(), System.getProperty("user.dir")), name)
                    .toAbsolutePath();
            Files.createDirectories(zip.getParent());
            try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
                for (Path root : roots) {
                    // A folder that does not exist, such as one for a database that never ran, is
                    // skipped.
                    if (!Files.isDirectory(root)) {
                        continue;
                    }
                    List<Path> files;
                    // The walk is closed before copying, because its file list is collected first.
                    try (Stream<Path> walk = Files.walk(root)) {
                        files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
                    }
                    for (Path file : files) {
                        // Each entry is named by the file's absolute path without its leading
                        // slashes and with "/" separators. So /u01/logs/DB1/a.log is stored as
                        // u01/logs/DB1/a.log.
                        zos.putNextEntry(new ZipEntry(file.toAbsolutePath().toString().replaceFirst("^[/\\\\]+", "")
                                .replace(File.separator, "/")));
                        Files.copy(file, zos);
                        zos.closeEntry();
                    }
                }
            }
            System.out.println(lang.txt("ZIP_CREATED", zip));
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("ZIP_FAILED", e.getMessage()));
        }
        // This is reached only after the zip is written and ends the run. Failures surface as
        // ConfigurationError instead.
        throw new BootStopRequest();
    }
}
