package oracle.upgrade.autoupgrade.utils.errors;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.upgrade.commons.context.Constants;

/**
 * A job's failure, made from an error code (Constants.ERRORnnnn) and, after a '#', the detail of
 * what went wrong. Its message is the code, the code's text and the detail.
 */
public class AutoUpgException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final ResourceBundle ERRORS = ResourceBundle.getBundle(
            "resources." + Constants.ERROR_LANG_TEXT.replace('/', '.'));

    /**
     * @param error the code, optionally followed by '#' and the detail; a text without a known code
     *              is the message as it is
     */
    public AutoUpgException(String error) {
        super(message(error));
    }

    private static String message(String error) {
        String[] parts = String.valueOf(error).split("#", 2);
        try {
            String text = parts[0] + ": " + ERRORS.getString(parts[0] + Constants.err);
            return parts.length > 1 && !parts[1].trim().isEmpty() ? text + ": " + parts[1].trim() : text;
        } catch (MissingResourceException e) {
            return error;
        }
    }
}
