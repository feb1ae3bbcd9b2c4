/*
 * Formats a coded error from the error bundle as three lines (the message filled in with the
 * arguments, then its cause, then its action) and prints them to standard error.
 */
package oracle.upgrade.commons.errors;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import oracle.upgrade.commons.context.Constants;

/**
 * Prints a coded error with its cause and action, from the error texts.
 */
public final class ErrorControl {
    private static final ResourceBundle ERRORS = ResourceBundle.getBundle(
            "resources." + Constants.ERROR_LANG_TEXT.replace('/', '.'));

    private ErrorControl() {
    }

    private static String errorText(String code, Object... args) {
        // Each code needs three keys in the bundle, the code followed by Constants.err, cse and
        // actn; a missing key makes getString throw MissingResourceException.
        return code + ": " + MessageFormat.format(ERRORS.getString(code + Constants.err), args)
                + Constants.NEW_LINE + "Cause: " + ERRORS.getString(code + Constants.cse)
                + Constants.NEW_LINE + "Action: " + ERRORS.getString(code + Constants.actn);
    }

    public static void printError(String code, Object... args) {
        System.err.println(errorText(code, args));
    }
}
