/*
 * Writes a sample file for the user: either a user configuration built from a template, or an
 * internal settings file copied verbatim from a bundled resource. createConfigFile is the sole
 * entry point. The constructor parses the options into a file kind, a target directory and an
 * optional file name, and create() then makes the directory and dispatches on the kind. The config
 * path fills {tag} placeholders in the template with the host name, log directories, build info, a
 * start time and OS-specific home paths before writing. Any I/O failure prints a message from
 * Language to stderr and throws BootStopRequest.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.pojos.cfgPath;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;

public final class ConfigFileMaker {

    private final Language lang = Language.getInstance();

    private enum fileType {
        config, settings
    }

    private final String targetDirectory;
    private final fileType type;
    private final String fileName;
    private final Map<String, String> buildInfo;

    private ConfigFileMaker(String[] taskOptions, Map<String, String> buildInfo) {

        // taskOptions[0] must be exactly "config" or "settings"; any other text makes valueOf
        // throw IllegalArgumentException.
        type = fileType.valueOf(taskOptions[0]);

        // A second option is a file path, which is resolved to canonical form and split. For
        // example, "out/my.cfg" run from /home/u gives directory /home/u/out and name my.cfg. Any
        // other option count uses the working directory and a default name.
        if (taskOptions.length == 2) {
            try {
                File baseFile = new File(taskOptions[1]).getCanonicalFile();
                targetDirectory = baseFile.getParentFile().getAbsolutePath();
                fileName = baseFile.getName();
            } catch (IOException e) {
                System.err.println(lang.txt("OP_FILE_ERROR", taskOptions[0], taskOptions[1]));
                throw new BootStopRequest();
            }
        } else {
            fileName = null;
            targetDirectory = System.getProperty("user.dir");
        }

        this.buildInfo = buildInfo;
    }

    public static String createConfigFile(String[] taskOptions, Map<String, String> buildInfo) {
        ConfigFileMaker configFileMaker = new ConfigFileMaker(taskOptions, buildInfo);
        return configFileMaker.create();
    }

    private String create() {

        File file = new File(targetDirectory);
        // && binds tighter than ||, so mkdirs is tried only when the path is not already a
        // directory. An existing plain file of that name makes mkdirs fail and ends in the error
        // branch.
        if (file.exists() && file.isDirectory() || file.mkdirs()) {
            if (type == fileType.config) {
                return assembleConfigFile();
            } else {
                return createInternalSettingsFile();
            }
        } else {
            System.err.println(lang.txt("OP_FILE_ERROR", fileName, targetDirectory));
            throw new BootStopRequest();
        }
    }

    private String createInternalSettingsFile() {

        String sampleAutoupg;
        if (fileName != null) {
            sampleAutoupg = fileName;
        } else {
            sampleAutoupg = "sample_autoupg.cfg";
        }

        String destPath = targetDirectory + File.separator + sampleAutoupg;

        ResourceFinder resourceFinder = new ResourceFinder(cfgPath.INTERNAL_SETTING.val());
        File configFile = new File(destPath);

        try {
            // Files.write with no options creates or truncates the file, and getBytes() here
            // encodes with the platform default charset.
            Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
        } catch (IOException e) {
            System.err.println(lang.txt("OP_FILE_ERROR", sampleAutoupg, targetDirectory));
            throw new BootStopRequest();
        }

        return destPath;
    }


    private String assembleConfigFile() {

        String sampleConfig;
        if (fileName != null) {
            sampleConfig = fileName;
        } else {
            sampleConfig = "sample_config.cfg";
        }

        String destPath = targetDirectory + File.separator + sampleConfig;

        ResourceFinder resourceFinder = new ResourceFinder(cfgPath.SAMPLE_USER_CONFIG.val());
        Map<String, String> replaceTags = new HashMap<>();
        replaceTags.put("autoupg_log_dir", targetDirectory + File.separator + "upg_logs");
        // Must follow the autoupg_log_dir entry because it reads that entry back, e.g.
        // /home/u/upg_logs/employee for target /home/u.
        replaceTags.put("upg1_log_dir", replaceTags.get("autoupg_log_dir") + File.separator + "employee");
        replaceTags.put("upg1_upgrade_node", getLocalhostName());
        replaceTags.put("upg2_upgrade_node", getLocalhostName());
        replaceTags.put("build_version", buildInfo.get("build.version"));
        replaceTags.put("build_date", buildInfo.get("build.date"));
        // One hour after now, e.g. 14:30 now gives a time of 15:30:00 in dd/MM/yyyy HH:mm:ss form.
        replaceTags.put("upg2_start_time", LocalDateTime.now().plusHours(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));

        if (Constants.IS_WINDOWS) {
            replaceTags.put("upg1_source_home", "C:\\app\\Administrator\\product\\11.2.0\\dbhome_1");
            replaceTags.put("upg1_target_home", "C:\\app\\Administrator\\product\\19.1.0\\dbhome_1");
        } else {
            replaceTags.put("upg1_source_home", "/u01/app/oracle/product/11.2.0/dbhome_1");
            replaceTags.put("upg1_target_home", "/u01/app/oracle/product/19.1.0/dbhome_1");
        }

        try {
            Files.write(Paths.get(destPath), processContent(resourceFinder.getResourceAsText(), replaceTags),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            System.err.println(lang.txt("OP_FILE_ERROR", sampleConfig, targetDirectory));
            throw new BootStopRequest();
        }

        return destPath;
    }

    private String getLocalhostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Fallback when the local host name cannot be resolved, so the template still receives
            // a value.
            return "localhost";
        }
    }


    /**
     * Each key becomes the regex \{key}, which matches the literal text {key}. Values are
     * written as they are. HashMap order does not matter as long as no value contains another tag.
     */
    private byte[] processContent(String rawContent, Map<String, String> replaceTags) {

        for (Map.Entry<String, String> e : replaceTags.entrySet()) {
            String key = "\\{" + e.getKey() + "}";
            String val = e.getValue();
            // quoteReplacement keeps backslashes and $ in values literal. Without it, replaceAll
            // would consume the backslashes in the Windows home paths above as escapes.
            rawContent = rawContent.replaceAll(key, Matcher.quoteReplacement(val));
        }

        return rawContent.getBytes(StandardCharsets.UTF_8);
    }
}
