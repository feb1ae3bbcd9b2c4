/*
 * A checked exception with only a message, thrown when a helper's file work fails.
 */
package oracle.upgrade.commons.errors;

public class UpgException extends Exception {
    private static final long serialVersionUID = 1L;

    public UpgException(String message) {
        super(message);
    }
}
