/*
 * Turns the command-line arguments into flags and values, copies them into the SettingsGear and
 * then passes the gear to the next link. Requests for help, version or a sample config file print
 * their output and throw BootStopRequest, so the chain stops before nextLink. Bad arguments show
 * the help text and throw ConfigurationError. Build info is read from the build_info resource
 * bundle once, in the constructor, and is used for version output, sample-file creation and the
 * gear.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CLIParamsVerifier;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.ux.ConfigFileMaker;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * Parses the command line options and stores the resulting values in the
 * settings gear before passing it to the next link.
 */
public final class CLIOptionsParser extends CLILink {

    private final Language lang = Language.getInstance();
    private final String[] args;
    private final Map<String, String> buildInfo;
    /**
     * These defaults reach the gear unchanged when their option is absent: console on, the other
     * flags off, and deployMode and configValues null.
     */
    private boolean debug = false;
    private DeployMode deployMode = null;
    private boolean console = true;
    private boolean restoreOnFail = false;
    private boolean disableRecovery = false;
    private boolean zip = false;
    private String configValues = null;
    /**
     * The constructor
     *
     * @param args - the values of the arguments
     */
    public CLIOptionsParser(String[] args) {
        // ResourceBundle.getBundle throws MissingResourceException when the bundle is absent, so
        // construction fails before any parsing.
        this.buildInfo = populateBuildInfo();
        this.args = args;
    }

    /**
     * Parses the command line arguments and sets the values in the gear
     */
    @Override
    public void process(final SettingsGear gear) {
        //Try parsing
        CLIParamsVerifier parser = new CLIParamsVerifier(args);
        //If there was a parsing error
        if (!parser.isValid()) {
            // The help text is printed first so the user sees the valid options next to the parse
            // error.
            this.showHelp(parser.getOptions());
            throw new ConfigurationError(parser.getParseExceptionError());
        }
        CommandLine cli = parser.getParsedCommandLineArgs();
        // Help, version and sample creation each throw, so the debug flag is only read when none
        // of them is given.
        if (cli.hasOption(CliOption.HELP.val())) { // Asked for help. Show help text
            showHelp(parser.getOptions());
            throw new BootStopRequest();
        } else if (cli.hasOption(CliOption.VERSION.val())) { // Ask for :version
            showVersion();
            throw new BootStopRequest();
        } else if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) { // Ask for creation of sample file
            // Every value supplied with the option is passed on as task options for the generated
            // file.
            createSampleConfigFile(cli.getOptionValues(CliOption.CREATE_SAMPLE.val()));
            throw new BootStopRequest();
        } else if (cli.hasOption(CliOption.DEBUG.val())) { // debug raised
            debug = true;
        }
        if (cli.hasOption(CliOption.MODE.val())) { // deploy mode specified
            // The value is upper-cased so "analyze" matches ANALYZE. An unknown mode stops the run.
            try {
                deployMode = DeployMode.valueOf(cli.getOptionValue(CliOption.MODE.val()).toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new ConfigurationError(lang.txt("OP_UNKNOWN_MODE", cli.getOptionValue(CliOption.MODE.val())));
            }
        }
        if (cli.hasOption(CliOption.NO_CONSOLE.val())) { // no console specified
            console = false;
        }
        if (cli.hasOption(CliOption.RESTORE_ON_FAIL.val())) { // restore on fail specified
            restoreOnFail = true;
        }

        if (cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())) {
            disableRecovery = true;
        }
        if (cli.hasOption(CliOption.ZIP.val())) {
            zip = true;
        }
        if (cli.hasOption(CliOption.CONFIG_VALUES.val())) {
            configValues = cli.getOptionValue(CliOption.CONFIG_VALUES.val());
        }
        // Set values from the command line
        gear.setDebug(debug);
        // This stays null when no mode was given, so later links must handle a missing mode.
        gear.setDeployMode(deployMode);
        gear.setConsole(console);
        gear.setRestoreOnFail(restoreOnFail);
        gear.setOptionsList(cli);
        gear.setBuildInfo(buildInfo);
        gear.setDisableRecovery(disableRecovery);
        gear.setZip(zip);
        gear.setConfigValues(configValues);
        if (debug) {
            // With debug on, the class name goes to stderr to show which link of the chain is
            // running.
            System.err.println(this.getClass().getName());
        }
        // Reached only when nothing above threw, so later links always see a fully set gear.
        nextLink(gear);
    }

    private void createSampleConfigFile(String[] taskOptions) {
        System.out.println(lang.txt("OP_FILE_CREATED", ConfigFileMaker.createConfigFile(taskOptions, buildInfo)));
    }

    private void showHelp(Options options) {
        PrintWriter pw = new PrintWriter(System.err, true);
        HelpFormatter formatter = new HelpFormatter();
        // A null comparator makes HelpFormatter list the options in the order they were added, not
        // alphabetically.
        formatter.setOptionComparator(null);
        // Prints at 160 columns with 5-space left and description padding, adds the OP_PARAMS_HELP
        // text as footer, and the final true has HelpFormatter generate the usage line.
        formatter.printHelp(pw, 160, "java -jar autoupgrade.jar", System.lineSeparator(),
                options, 5, 5, System.lineSeparator()
                + lang.txt("OP_PARAMS_HELP") + System.lineSeparator(), true);
    }

    private Map<String, String> populateBuildInfo() {
        ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");
        // A HashMap keeps no key order, so showVersion prints the entries in no fixed order.
        Map<String, String> map = new HashMap<>();
        Enumeration<String> enumeration = buildInfo.getKeys();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            String value;
            if (buildInfo.containsKey(key)) {
                value = buildInfo.getString(key);
            } else {
                value = "N/A";
            }
            map.put(key, value);
        }

        return map;
    }

    private void showVersion() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : buildInfo.entrySet()) {
            // build.label is left out of the version output; each other entry is printed as "key
            // value" on its own line.
            if (entry.getKey().equalsIgnoreCase("build.label")) {
                continue;
            }
            sb.append(entry.getKey()).append(" ").append(entry.getValue()).append(System.lineSeparator());
        }
        System.out.println(sb.toString());
    }
}
