/*
 * Builds an Apache Commons CLI option set whose names come from CliOption and whose help texts
 * come from Language lookups, then parses the stored arguments when isValid is called. Call
 * isValid before getParsedCommandLineArgs or getParseExceptionError: until a successful parse the
 * command line stays null, and until a failed parse the error text stays "N/A". Two option groups
 * restrict combinations: at most one of version, help and create_sample_file, and at most one of
 * console and noconsole.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Objects;

import oracle.upgrade.commons.lang.Language;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Here we make first validations on the CLI parameters, not great validations but enough to
 * continue the CLI processing.
 */
public final class CLIParamsVerifier {
    /**
     * Kept from construction and re-parsed on every isValid call; never null because the
     * constructor checks it.
     */
    private final String[] args;
    /**
     * Set only by a successful isValid; a later failed call does not reset it, so it keeps the
     * earlier result.
     */
    private CommandLine commandLine = null;
    /**
     * Holds the message of the most recent ParseException.
     */
    private String parseExceptionError = "N/A";
    private final Options options = new Options();

    /**
     * Main constructor
     *
     * @param args command line arguments
     */
    public CLIParamsVerifier(final String[] args) {
        // Rejects a null array at once with a NullPointerException, so isValid never parses null.
        this.args = Objects.requireNonNull(args);
        final Language lang = Language.getInstance();
        // Takes exactly one value, for example "-settings <value>"; the description text is looked
        // up by key in the current Language instance.
        final Option settings = Option.builder(CliOption.SETTINGS.val())
                .argName(CliOption.SETTINGS.val()).desc(lang.txt("OP_SETTINGS"))
                .hasArg(true).required(false).numberOfArgs(1).build();
        // The builder's default leaves config not required, the same as options that call
        // required(false) explicitly.
        final Option config = Option.builder(CliOption.CONFIG.val()).argName(CliOption.CONFIG.val())
                .desc(lang.txt("OP_CONFIG")).hasArg(true).numberOfArgs(1).build();
        final Option configValues = Option.builder(CliOption.CONFIG_VALUES.val())
                .argName(CliOption.CONFIG_VALUES.val())
                .desc(lang.txt("OP_CONFIG_VALUES")).hasArg(true).numberOfArgs(1).build();
        final Option help = Option.builder(CliOption.HELP.val()).argName(CliOption.HELP.val())
                .required(false).hasArg(false).desc(lang.txt("OP_HELP")).build();
        final Option zip = Option.builder(CliOption.ZIP.val()).argName(CliOption.ZIP.val())
                .required(false).hasArg(false).desc(lang.txt("OP_ZIP")).build();
        // Registered under the one-letter name "d" and takes a single value.
        final Option zip_dest = Option.builder(CliOption.ZIP_DESTINATION.val())
                .argName(CliOption.ZIP_DESTINATION.val()).desc(lang.txt("OP_ZIP_DEST")).hasArg(true)
                .numberOfArgs(1).build();
        final Option sid = Option.builder(CliOption.SID.val()).argName(CliOption.SID.val())
                .required(false).hasArg(true).desc(lang.txt("OP_SID")).numberOfArgs(1).build();
        final Option mode = Option.builder(CliOption.MODE.val()).argName(CliOption.MODE.val())
                .desc(lang.txt("OP_MODE")).hasArg(true).numberOfArgs(1).build();
        final Option version = Option.builder(CliOption.VERSION.val()).argName(CliOption.VERSION.val())
                .required(false).hasArg(false).desc(lang.txt("OP_VERSION")).build();
        final Option debug = Option.builder(CliOption.DEBUG.val()).argName(CliOption.DEBUG.val())
                .required(false).hasArg(false).desc(lang.txt("OP_DEBUG")).build();
        final Option restoreOnFail = Option.builder(CliOption.RESTORE_ON_FAIL.val())
                .argName(CliOption.RESTORE_ON_FAIL.val()).required(false).hasArg(false)
                .desc(lang.txt("OP_RESTORE")).build();
        final Option noconsole = Option.builder(CliOption.NO_CONSOLE.val())
                .argName(CliOption.NO_CONSOLE.val()).required(false).hasArg(false)
                .desc(lang.txt("OP_NOCONSOLE")).build();
        final Option console = Option.builder(CliOption.CONSOLE.val()).argName(CliOption.CONSOLE.val())
                .required(false).hasArg(false).desc(lang.txt("OP_CONSOLE")).build();
        // Since optionalArg is true and numberOfArgs is 2, the option may appear with no value,
        // one value or two values.
        final Option createSample = Option.builder(CliOption.CREATE_SAMPLE.val()).argName(CliOption.CREATE_SAMPLE.val())
                .required(false).hasArg(true).numberOfArgs(2).optionalArg(true)
                .desc(lang.txt("OP_CREATE_SAMPLE")).build();

        final Option clearRecoveryData = Option.builder(CliOption.CLEAR_RECOVERY_DATA.val()).argName(CliOption.CLEAR_RECOVERY_DATA.val())
                .required(false).hasArg(false).desc(lang.txt("OP_CLEAR_REC_DATA")).build();

        // A Commons CLI group lets only one member be selected during parsing, so "-help -version"
        // fails with a ParseException and isValid returns false.
        final OptionGroup singleOptions = new OptionGroup()
                .addOption(version)
                .addOption(help)
                .addOption(createSample);

        // Keeps console and noconsole from being given together.
        final OptionGroup consoleGrp = new OptionGroup().addOption(console).addOption(noconsole);
        this.options.addOptionGroup(singleOptions);
        this.options.addOption(settings);
        this.options.addOption(config);
        this.options.addOption(configValues);
        this.options.addOption(clearRecoveryData);
        this.options.addOption(mode);
        this.options.addOptionGroup(consoleGrp);
        this.options.addOption(restoreOnFail);
        this.options.addOption(debug);
        this.options.addOption(zip);
        this.options.addOption(sid);
        this.options.addOption(zip_dest);
    }

    public Options getOptions() {
        return options;
    }

    /**
     * @return true checks for properly formed CLI parameters
     */
    public boolean isValid() {
        // A new parser is built on each call, so repeated calls carry no parser state between
        // them.
        final CommandLineParser cmdLineParser = new StrictParser();
        try {
            // The third argument is the stop-at-non-option flag of the CommandLineParser
            // interface.
            this.commandLine = cmdLineParser.parse(getOptions(), args, true);
            return true;
        } catch (ParseException parseException) {
            // Kept for the caller to report, since this method only returns a boolean.
            parseExceptionError = parseException.getMessage();
            return false;
        }
    }

    /**
     * @return parsed CLI arguments, or null if they were not parsed successfully
     */
    public CommandLine getParsedCommandLineArgs() {
        return commandLine;
    }

    /**
     * @return parse error when verifying a wrongly built syntax
     */
    public String getParseExceptionError() {
        return parseExceptionError;
    }
}
