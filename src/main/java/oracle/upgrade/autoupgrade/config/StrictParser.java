package oracle.upgrade.autoupgrade.config;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A parser that takes option names only whole, and refuses any word left over once the options
 * are read, such as an unknown option.
 */
final class StrictParser extends DefaultParser {

    StrictParser() {
        super(false);
    }

    @Override
    public CommandLine parse(Options options, String[] arguments, boolean stopAtNonOption) throws ParseException {
        CommandLine commandLine = super.parse(options, arguments, stopAtNonOption);
        if (!commandLine.getArgList().isEmpty()) {
            String word = commandLine.getArgList().get(0);
            throw new UnrecognizedOptionException("Unrecognized option: " + word, word);
        }
        return commandLine;
    }
}
