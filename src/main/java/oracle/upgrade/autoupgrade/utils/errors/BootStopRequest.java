package oracle.upgrade.autoupgrade.utils.errors;

/**
 * Ends the start-up without an error, once a request (help, version, a sample file) is served.
 */
public class BootStopRequest extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
