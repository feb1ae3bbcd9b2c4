package oracle.upgrade.autoupgrade.utils.errors;

/**
 * A command line, config or settings problem that stops the run.
 */
public class ConfigurationError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationError(String message) {
        super(message);
    }
}
